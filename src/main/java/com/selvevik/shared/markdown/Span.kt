package com.selvevik.shared.markdown

/** A run of [text] that shares the same set of inline [styles]. */
data class Span(val text: String, val styles: Set<SpanStyle> = emptySet())

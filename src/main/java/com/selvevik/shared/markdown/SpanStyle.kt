package com.selvevik.shared.markdown

/** Inline (mark) styles a message body may carry. */
enum class SpanStyle { BOLD, ITALIC, STRIKE, CODE }

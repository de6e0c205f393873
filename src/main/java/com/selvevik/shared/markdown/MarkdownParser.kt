/*
 * Turns a message body into a flat list of Spans by recursive descent over index ranges of the
 * string. parseRange scans its range left to right and collects plain characters. On an opening
 * marker it asks findClosePair or findCloseSingle for a closer inside the same range, then
 * recurses on the inner range with that style added to the inherited set. Code spans are emitted
 * verbatim, and both finders jump over them, so markers inside backticks never close an outer
 * style. A marker with no closer stays in the text as a literal.
 */
package com.selvevik.shared.markdown

/**
 * Parses a message body into flat styled [Span]s:
 * *italic*, **bold**, ~~strikethrough~~, `code`, and backslash escapes for
 * * \ ` ~  .
 */
fun parseMarkdown(input: String): List<Span> {
    // Empty input yields no spans rather than one empty span.
    if (input.isEmpty()) return emptyList()
    return parseRange(input, 0, input.length, emptySet())
}

/** The text of the message with markup removed. */
fun renderPlain(input: String): String = parseMarkdown(input).joinToString("") { it.text }

private fun parseRange(
    s: String,
    from: Int,
    to: Int,
    inherited: Set<SpanStyle>,
): List<Span> {
    val out = mutableListOf<Span>()
    val plain = StringBuilder()

    // Emits pending plain text with only the inherited styles. It is called before each styled
    // span so output order follows the input.
    fun flush() {
        if (plain.isNotEmpty()) {
            out.add(Span(plain.toString(), inherited))
            plain.setLength(0)
        }
    }

    var i = from
    while (i < to) {
        val c = s[i]

        // Only the four marker characters can be escaped. A backslash before any other character,
        // or at the end of the range, is kept as text.
        if (isEscape(s, i, to)) {
            plain.append(s[i + 1])
            i += 2
            continue
        }

        if (c == '`') {
            // The closing backtick must lie before `to`; one found beyond the range counts as
            // none. For example, "a`b`" gives j=3 and a CODE span "b".
            val j = s.indexOf('`', i + 1).takeIf { it in (i + 1)..<to } ?: -1
            if (j > 0) {
                flush()
                out.add(Span(s.substring(i + 1, j), inherited + SpanStyle.CODE))
                i = j + 1
                continue
            }
        }

        val tag = when {
            // Two-character markers are tested before the single '*', so "**" means bold rather
            // than two italics.
            i + 1 < to && c == '*' && s[i + 1] == '*' -> "**" to SpanStyle.BOLD
            i + 1 < to && c == '~' && s[i + 1] == '~' -> "~~" to SpanStyle.STRIKE
            else -> null
        }
        if (tag != null) {
            val (marker, style) = tag
            val j = findClosePair(s, i + 2, to, marker)
            if (j > 0) {
                flush()
                // For example, "**a ~~b~~**" closes at 9, and the inner range gives Span("a ",
                // {BOLD}) and Span("b", {BOLD, STRIKE}).
                out.addAll(parseRange(s, i + 2, j, inherited + style))
                i = j + 2
                continue
            }
        }

        // A lone '*' opens italics only when neither neighbour is '*'. Because of this, an
        // unmatched "**" falls through as two literal asterisks.
        if (c == '*' && !(i + 1 < to && s[i + 1] == '*') && !(i > from && s[i - 1] == '*')) {
            val j = findCloseSingle(s, i + 1, to, '*')
            if (j > 0) {
                flush()
                out.addAll(parseRange(s, i + 1, j, inherited + SpanStyle.ITALIC))
                i = j + 1
                continue
            }
        }

        plain.append(c)
        i++
    }
    flush()
    return out
}

/** True when s[i] is a backslash escaping one of the four marker characters, inside the range. */
private fun isEscape(s: String, i: Int, to: Int): Boolean =
    s[i] == '\\' && i + 1 < to && s[i + 1] in "*\\`~"

/** First index >= from where the 2-char [marker] closes, skipping escapes and `code` spans; -1 if none. */
private fun findClosePair(
    s: String,
    from: Int,
    to: Int,
    marker: String,
): Int {
    var i = from
    // The loop stops at to-1 so that s[i + 1] stays inside the range.
    while (i < to - 1) {
        val c = s[i]
        // An escaped marker character is text, as parseRange reads it: it neither closes nor opens.
        if (isEscape(s, i, to)) {
            i += 2
            continue
        }
        if (c == '`') {
            val j = s.indexOf('`', i + 1).takeIf { it in (i + 1)..<to } ?: -1
            // A backtick with no closer ends the search, so the opening marker stays literal.
            if (j < 0) return -1
            i = j + 1
            continue
        }
        if (s[i] == marker[0] && s[i + 1] == marker[1]) return i
        i++
    }
    return -1
}

/** First index >= from of the single [marker], skipping escapes, `code` spans and `**` pairs; -1 if none. */
private fun findCloseSingle(
    s: String,
    from: Int,
    to: Int,
    marker: Char,
): Int {
    var i = from
    while (i < to) {
        val c = s[i]
        if (isEscape(s, i, to)) {
            i += 2
            continue
        }
        if (c == '`') {
            val j = s.indexOf('`', i + 1).takeIf { it in (i + 1)..<to } ?: -1
            if (j < 0) return -1
            i = j + 1
            continue
        }
        // Skipping "**" pairs lets "*a **b** c*" close at the final '*', with bold nested inside
        // the italics.
        if (marker == '*' && i + 1 < to && s[i] == '*' && s[i + 1] == '*') {
            i += 2
            continue
        }
        if (s[i] == marker) return i
        i++
    }
    return -1
}

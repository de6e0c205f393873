/*
 * Checks parseMarkdown's split of text into styled spans and renderPlain's plain text. A span
 * nested inside another carries both styles, code spans are taken verbatim, and escaped or
 * unclosed markers stay as literal text.
 */
package com.selvevik.shared.markdown

import com.selvevik.shared.markdown.SpanStyle.BOLD
import com.selvevik.shared.markdown.SpanStyle.CODE
import com.selvevik.shared.markdown.SpanStyle.ITALIC
import com.selvevik.shared.markdown.SpanStyle.STRIKE
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownParserTest {
    @Test fun nestedStylesInheritOuterOnes() {
        assertEquals(
            listOf(Span("a ", setOf(BOLD)), Span("b", setOf(BOLD, STRIKE)), Span(" c", setOf(BOLD))),
            parseMarkdown("**a ~~b~~ c**"),
        )
        assertEquals(
            listOf(Span("x ", setOf(ITALIC)), Span("y", setOf(ITALIC, BOLD)), Span(" z", setOf(ITALIC))),
            parseMarkdown("*x **y** z*"),
        )
    }

    @Test fun codeSpansAreVerbatimAndHideMarkers() {
        assertEquals(listOf(Span("a"), Span("*b*", setOf(CODE))), parseMarkdown("a`*b*`"))
        // A closer inside backticks does not close the outer bold, so the markers stay literal.
        assertEquals(listOf(Span("**a "), Span("b**", setOf(CODE))), parseMarkdown("**a `b**`"))
    }

    @Test fun escapesAndUnclosedMarkersStayText() {
        // The escaped asterisks become literal. The backslash before n stays, because n is not a
        // marker.
        assertEquals(listOf(Span("*a* \\n")), parseMarkdown("\\*a\\* \\n"))
        // Every marker here is left unclosed, so the whole input stays one unstyled span.
        assertEquals(listOf(Span("**a ~~b *c `d")), parseMarkdown("**a ~~b *c `d"))
        assertEquals(emptyList<Span>(), parseMarkdown(""))
    }

    @Test fun renderPlainDropsMarkup() {
        // The markers and the escaping backslash are removed, and the words keep their spaces.
        assertEquals("bold it code strike *", renderPlain("**bold** *it* `code` ~~strike~~ \\*"))
    }
}

/*
 * Renders message text as a styled Compose AnnotatedString. parseMarkdown splits the text into
 * spans, and buildAnnotated maps each span's style flags to a Compose SpanStyle. Inside each span
 * it wraps http and https URLs in underlined, link-coloured runs tagged with a "URL" annotation.
 * MarkdownText caches the result per text and link colour. With onLinkClick it uses ClickableText,
 * looks up the annotation at the tapped offset and passes that URL to the callback; otherwise it
 * falls back to plain Text.
 */
package com.selvevik.android.ui.component

import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import com.selvevik.shared.markdown.parseMarkdown

private val URL_REGEX = Regex("\\bhttps?://[^\\s<>\"'`]+")

@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    style: TextStyle = LocalTextStyle.current,
    linkColor: Color = MaterialTheme.colorScheme.primary,
    onLinkClick: ((String) -> Unit)? = null,
) {
    val annotated = remember(text, linkColor) { buildAnnotated(text, linkColor) }
    // ClickableText takes no separate colour, so an explicit colour is folded into the style.
    val effectiveStyle = style.copy(color = if (color != Color.Unspecified) color else style.color)

    if (onLinkClick != null) {
        // Remembered so the click handler stays the same across recompositions.
        val onClick = remember(annotated, onLinkClick) {
            { offset: Int ->
                annotated.getStringAnnotations("URL", offset, offset).firstOrNull()
                    ?.let { onLinkClick(it.item) }
                Unit
            }
        }
        ClickableText(
            text = annotated,
            modifier = modifier,
            style = effectiveStyle,
            onClick = onClick,
        )
    } else {
        // No click handler: plain Text is enough.
        Text(
            text = annotated,
            modifier = modifier,
            color = color,
            style = style,
        )
    }
}

private fun buildAnnotated(text: String, linkColor: Color): AnnotatedString = buildAnnotatedString {
    // Each span is scanned separately, so a link never crosses a span boundary.
    for (s in parseMarkdown(text)) {
        val baseSpan = SpanStyle(
            fontWeight = if (com.selvevik.shared.markdown.SpanStyle.BOLD in s.styles) FontWeight.Bold else null,
            fontStyle = if (com.selvevik.shared.markdown.SpanStyle.ITALIC in s.styles) FontStyle.Italic else null,
            fontFamily = if (com.selvevik.shared.markdown.SpanStyle.CODE in s.styles) FontFamily.Monospace else null,
            textDecoration = if (com.selvevik.shared.markdown.SpanStyle.STRIKE in s.styles) TextDecoration.LineThrough else null,
        )
        // Within this span's text run, scan URLs and emit alternating plain and link chunks.
        val txt = s.text
        var idx = 0
        for (m in URL_REGEX.findAll(txt)) {
            if (m.range.first > idx) {
                withStyle(baseSpan) { append(txt.substring(idx, m.range.first)) }
            }
            // Strip trailing punctuation from the URL; it is emitted as plain text afterwards.
            var url = m.value
            while (url.isNotEmpty() && url.last() in ".,;:!?)]}>'\"") url = url.dropLast(1)
            val linked = baseSpan.copy(color = linkColor, textDecoration = TextDecoration.Underline)
            // Push and pop bracket exactly the appended URL, so the annotation covers only its
            // characters.
            pushStringAnnotation("URL", url)
            withStyle(linked) { append(url) }
            pop()
            // idx moves only past the kept URL, so any stripped punctuation starts the next plain
            // chunk. A match at 4 with a 13-character URL gives idx 17, and the "," there is
            // emitted plain.
            idx = m.range.first + url.length
        }
        // Emits the text after the last link, or the whole span when it has no URL.
        if (idx < txt.length) {
            withStyle(baseSpan) { append(txt.substring(idx)) }
        }
    }
}

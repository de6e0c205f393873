/*
 * Builds the inner column of a chat message card, stacking sender, reply quote, media, Markdown
 * text, translation, reactions and a time/receipt row, each shown only when the matching message
 * field or constructor flag calls for it. The class holds all its inputs as constructor values,
 * and Content reads them during composition, so new values take effect only through a new
 * instance. The only composition state is per-reaction click counters that drive a confetti
 * animation, and an alpha animation for the second read checkmark.
 */
package com.selvevik.android.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvevik.android.ui.component.InAppBrowserState
import com.selvevik.android.ui.component.MarkdownText
import com.selvevik.android.ui.component.MediaMessage
import com.selvevik.android.ui.component.rememberReactionConfettiState
import com.selvevik.android.ui.theme.DarkTextMuted
import com.selvevik.android.ui.theme.TextMuted
import com.selvevik.shared.markdown.renderPlain
import com.selvevik.shared.model.Message

/**
 * Column content of the card shown by [MessageBubble]: sender, reply quote, media,
 * text, translation, reactions and the time/edited/read row.
 */
internal class MessageBubbleColumnContent(
    private val showSender: Boolean,
    private val msg: Message,
    private val isOwn: Boolean,
    private val baseUrl: String,
    private val token: String,
    private val textColor: Color,
    private val translation: String?,
    private val secondaryTextColor: Color,
    private val onReact: (String) -> Unit,
    private val isDark: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            // The sender label's color follows isOwn: translucent white on own messages, the theme
            // primary color otherwise.
            if (showSender) {
                Text(
                    msg.sender,
                    color = if (isOwn) Color.White.copy(alpha = 0.85f) else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
            }

            // A quote needs both replyTo and replyText, so a reply whose text is null shows no
            // quote. A missing replySender becomes an empty string.
            if (msg.replyTo != null && msg.replyText != null) {
                ReplyQuoteBlock(msg.replySender ?: "", renderPlain(msg.replyText))
                Spacer(Modifier.height(4.dp))
            }

            // Any of the three media flags, or a non-empty file name, is enough to show media. A
            // null or empty fileName alone does not count.
            if (msg.hasFile || msg.hasAudio || msg.hasVideo || !msg.fileName.isNullOrEmpty()) {
                MediaMessage(msg, baseUrl, token, isOwn)
                Spacer(Modifier.height(4.dp))
            }

            // Messages with empty text, for example media-only ones, skip the text block and its
            // spacer.
            if (msg.text.isNotEmpty()) {
                MarkdownText(
                    text = msg.text,
                    style = MaterialTheme.typography.bodyMedium,
                    color = textColor,
                    linkColor = if (isOwn) Color.White else MaterialTheme.colorScheme.primary,
                    onLinkClick = { InAppBrowserState.open(it) }
                )
                Spacer(Modifier.height(2.dp))
            }

            // Only null hides the translation box, so an empty string still draws an empty tinted
            // surface.
            if (translation != null) {
                Spacer(Modifier.height(4.dp))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isOwn) Color.White.copy(alpha = 0.15f)
                    else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    MessageBubbleTranslationContent(secondaryTextColor, textColor, translation)
                }
            }

            if (msg.reactions.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    msg.reactions.entries.forEach { (emoji, count) ->
                        val trigger = remember(msg.id, emoji) { mutableIntStateOf(0) }
                        // Each change of the counter is passed to rememberReactionConfettiState,
                        // which returns a scale and a rotation. graphicsLayer applies them only
                        // when drawing, so the chip's layout size does not change.
                        val (reactionScale, reactionRotation) = rememberReactionConfettiState(trigger.intValue)
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.7f),
                            modifier = Modifier.graphicsLayer(
                                scaleX = reactionScale,
                                scaleY = reactionScale,
                                rotationZ = reactionRotation,
                            ).clickable {
                                // The counter is bumped before onReact, so the local animation is
                                // triggered whatever the callback does.
                                trigger.intValue += 1
                                onReact(emoji)
                            }
                        ) {
                            MessageBubbleReactionContent(emoji, count)
                        }
                    }
                }
            }

            Row(
                modifier = Modifier.align(Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // isOwn is checked before isDark, so an own message in dark theme still gets white
                // at alpha 0.6, not DarkTextMuted.
                val metaColor = when {
                    isOwn -> Color.White.copy(alpha = 0.6f)
                    isDark -> DarkTextMuted
                    else -> TextMuted
                }
                Text(msg.time, color = metaColor, fontSize = 11.sp)
                // For an edited message, an italic marker in the same meta color follows the time.
                if (msg.edited) {
                    Spacer(Modifier.width(4.dp))
                    Text("ред.", color = metaColor, fontSize = 11.sp, fontStyle = FontStyle.Italic)
                }
                if (isOwn) {
                    Spacer(Modifier.width(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // Own messages always show the first check. It is drawn at alpha 0.9 once
                        // read and 0.6 before that.
                        Text("✓", color = Color.White.copy(alpha = if (msg.read) 0.9f else 0.6f), fontSize = 11.sp)
                        if (msg.read) {
                            // This state is remembered only inside the read branch, so it starts
                            // at 0 the first time the branch composes. The effect reruns
                            // animateSecondAlpha whenever msg.id or msg.read changes.
                            val secondCheckAlpha = remember(msg.id) { Animatable(0f) }
                            LaunchedEffect(msg.id, msg.read) {
                                animateSecondAlpha(secondCheckAlpha)
                            }
                            Text(
                                "✓",
                                color = Color.White.copy(alpha = 0.9f),
                                fontSize = 11.sp,
                                modifier = Modifier.graphicsLayer(
                                    alpha = secondCheckAlpha.value,
                                    translationX = -2.5f,
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The quoted message of a reply: a bar, the quoted sender and one line of its text. */
@Composable
internal fun ReplyQuoteBlock(sender: String, text: String) {
    Row(Modifier.height(IntrinsicSize.Min)) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
        Column(Modifier.padding(start = 6.dp)) {
            Text(sender, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
            Text(text, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The translation inside its tinted box: a small label over the translated text. */
@Composable
internal fun MessageBubbleTranslationContent(secondaryTextColor: Color, textColor: Color, translation: String) {
    Column(Modifier.padding(6.dp)) {
        Text("Translation", color = secondaryTextColor, fontSize = 10.sp)
        Text(translation, color = textColor, style = MaterialTheme.typography.bodySmall)
    }
}

/** One reaction chip's content: the emoji and its count. */
@Composable
internal fun MessageBubbleReactionContent(emoji: String, count: Int) {
    Text("$emoji $count", fontSize = 12.sp, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}

/*
 * One message row of a chat: the bubble (MessageBubbleColumnContent in a rounded card, on the
 * right for own messages, with a smaller corner where the sender's run of messages continues), its
 * tap, long press and swipe to the right for a reply, a slight shrink while it is the pressed one
 * and a tint while selected. With bubble glass on, the card is translucent and blurs what lies
 * behind it (hazeState).
 */
package com.selvevik.android.ui.screen

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.onLongClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.selvevik.android.ui.theme.DarkTextSecondary
import com.selvevik.android.ui.theme.ReceivedBubbleDark
import com.selvevik.android.ui.theme.ReceivedBubbleLight
import com.selvevik.android.ui.theme.SentBubbleDark
import com.selvevik.android.ui.theme.SentBubbleLight
import com.selvevik.android.ui.theme.TextSecondary
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.model.Message
import com.selvevik.shared.viewmodel.SettingsViewModel
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import org.koin.compose.koinInject

/**
 * [senderName] non-empty shows the sender above the text; [timeText] and [statusText] ("sent",
 * "read") describe the row to accessibility services; [translation] shows under the text.
 */
@Composable
internal fun MessageBubble(
    message: Message,
    isOwn: Boolean,
    isSelected: Boolean,
    isGroupStart: Boolean,
    isGroupEnd: Boolean,
    senderName: String,
    onClick: () -> Unit,
    onReply: (Message) -> Unit,
    pressFocus: BubblePressFocus?,
    onReact: (String) -> Unit,
    onLongPress: () -> Unit,
    timeText: String,
    statusText: String,
    hazeState: HazeState,
    translation: String? = null,
) {
    val config = koinInject<ApiConfig>()
    val glass = koinInject<SettingsViewModel>().settings.collectAsState().value.bubbleGlass
    val isDark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val scale by animateFloatAsState(if (pressFocus?.itemKey == message.id) 0.96f else 1f, label = "bubble-press")
    var dragX by remember { mutableFloatStateOf(0f) }
    val textColor = if (isOwn) Color.White else MaterialTheme.colorScheme.onSurface
    val secondary = if (isOwn) Color.White.copy(alpha = 0.7f) else if (isDark) DarkTextSecondary else TextSecondary
    val base = when {
        isOwn -> if (isDark) SentBubbleDark else SentBubbleLight
        else -> if (isDark) ReceivedBubbleDark else ReceivedBubbleLight
    }
    // The sender's side gets a 4dp corner where the run of messages goes on above or below.
    val top = if (isGroupStart) 16.dp else 4.dp
    val bottom = if (isGroupEnd) 16.dp else 4.dp
    val shape = if (isOwn) RoundedCornerShape(16.dp, top, bottom, 16.dp) else RoundedCornerShape(top, 16.dp, 16.dp, bottom)
    Row(
        Modifier.fillMaxWidth()
            .background(if (isSelected) MaterialTheme.colorScheme.primary.copy(alpha = 0.12f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = if (isGroupStart) 3.dp else 1.dp)
            .semantics { stateDescription = listOf(timeText, statusText).filter { it.isNotEmpty() }.joinToString(" ") },
        horizontalArrangement = if (isOwn) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            shape = shape,
            color = if (glass) base.copy(alpha = 0.6f) else base,
            contentColor = textColor,
            modifier = Modifier.widthIn(max = 300.dp)
                .graphicsLayer { scaleX = scale; scaleY = scale; translationX = dragX }
                .then(if (glass) Modifier.hazeEffect(hazeState) else Modifier)
                // A drag of more than 80dp to the right, then release, replies to the message.
                .pointerInput(message.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = { if (dragX > 80.dp.toPx()) onReply(message); dragX = 0f },
                        onDragCancel = { dragX = 0f },
                    ) { _, d -> dragX = (dragX + d).coerceIn(0f, 120.dp.toPx()) }
                }
                // Seen on the final pass, after the text's link handling, so a press on the text
                // still counts: released before the long-press timeout it is a tap, held a long press,
                // moved beyond the touch slop neither (a scroll or a swipe).
                .pointerInput(message.id) {
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Final)
                        var moved = false
                        val last = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                            var c = down
                            while (c.pressed && !moved) {
                                c = awaitPointerEvent(PointerEventPass.Final).changes.firstOrNull { it.id == down.id } ?: break
                                moved = (c.position - down.position).getDistance() > viewConfiguration.touchSlop
                            }
                            c
                        }
                        if (last == null) onLongPress() else if (!moved && !last.pressed) onClick()
                    }
                }
                .semantics {
                    onClick { onClick(); true }
                    onLongClick { onLongPress(); true }
                },
        ) {
            Column {
                with(MessageBubbleColumnContent(senderName.isNotEmpty(), message, isOwn, config.baseUrl,
                    config.token.value ?: "", textColor, translation, secondary, onReact, isDark)) { Content() }
            }
        }
    }
}

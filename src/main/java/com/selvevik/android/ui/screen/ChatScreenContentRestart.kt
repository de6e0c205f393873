/*
 * Stores every argument of one ChatScreenContent call and, when invoked with a Composer and an
 * Int, calls ChatScreenContent again with those same values, so the call can be repeated later
 * without its caller.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.Composer
import com.selvevik.shared.model.Message
import dev.chrisbanes.haze.HazeState

// Recomposition entry: re-runs ChatScreenContent with the captured arguments.
class ChatScreenContentRestart(
    val message: Message,
    val isOwn: Boolean,
    val isSelected: Boolean,
    val isGroupStart: Boolean,
    val isGroupEnd: Boolean,
    val senderName: String,
    val onClick: Function0<Unit>,
    val onReply: Function1<Any?, Unit>,
    val pressFocus: BubblePressFocus,
    val onReact: Function1<Any?, Unit>,
    val onLongPress: Function0<Unit>,
    val timeText: String,
    val statusText: String,
    val hazeState: HazeState,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The stored changed, changed1 and defaults go through unchanged; only the composer and
     * updateChanged come from whoever invokes this object.
     */
    override fun invoke(composer: Composer, updateChanged: Int): Any? {
        return ChatScreenContent(message, isOwn, isSelected, isGroupStart, isGroupEnd, senderName, onClick, onReply, pressFocus, onReact, onLongPress, timeText, statusText, hazeState, changed, changed1, defaults, composer, updateChanged)
    }
}

/*
 * Switches the screen into editing one message by setting three shared states together.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.model.Message

internal class EditMessageAction(
    private val msg: Message,
    private val editingMsg: MutableState<Message?>,
    private val inputText: MutableState<String>,
    private val replyTo: MutableState<Message?>,
) : () -> Unit {
    // Starts editing the message and drops any pending reply.
    override fun invoke() {
        editingMsg.value = msg
        // The input starts from the message's current text, so the user edits it rather than
        // retyping it.
        inputText.value = msg.text
        replyTo.value = null
    }
}

/*
 * When invoked, marks the message for forwarding by storing it in the shared forwardingMsg state.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.model.Message

internal class ForwardMessageAction(private val msg: Message, private val forwardingMsg: MutableState<Message?>) : () -> Unit {
    override fun invoke() { forwardingMsg.value = msg }
}

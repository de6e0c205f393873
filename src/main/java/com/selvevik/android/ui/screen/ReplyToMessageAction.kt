/*
 * When invoked, makes the message the reply target by writing it into the shared replyTo state.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.model.Message

internal class ReplyToMessageAction(private val msg: Message, private val replyTo: MutableState<Message?>) : () -> Unit {
    override fun invoke() { replyTo.value = msg }
}

/*
 * Forwards a message to a chat through MessengerApi and swallows any Exception, so a failed
 * forward never reaches the caller.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Chat
import com.selvevik.shared.model.Message

suspend fun MessengerApi.forwardMessageTo(msgToFwd: Message, targetChat: Chat) {
    try {
        // Only the message id and the chat id are sent.
        forwardMessage(msgToFwd.id, targetChat.id)
    } catch (e: Exception) {
        // Forwarding failures are ignored
    }
}

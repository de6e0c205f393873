/*
 * Suspending reaction add for one message and emoji; the caller provides the coroutine, and any
 * API exception is swallowed.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Message

class AddReactionAction(private val api: MessengerApi, private val msg: Message, private val emoji: String) {
    suspend fun run() {
        try { api.addReaction(msg.id, emoji) } catch (e: Exception) {}
    }
}

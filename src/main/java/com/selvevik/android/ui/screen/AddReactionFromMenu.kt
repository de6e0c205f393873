/*
 * Launches a coroutine on the given scope that asks the api to add the chosen emoji as a reaction
 * to the message's id.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the scope, api and message, so the menu passes only the emoji.
 */
internal class AddReactionFromMenu(private val scope: CoroutineScope, private val api: MessengerApi, private val msg: Message) : (String) -> Unit {
    // Failures while adding the reaction are ignored.
    override fun invoke(emoji: String) = scope.launch { try { api.addReaction(msg.id, emoji) } catch (e: Exception) {} }.let { Unit }
}

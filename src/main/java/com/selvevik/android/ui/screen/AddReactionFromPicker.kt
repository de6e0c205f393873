/*
 * Turns an emoji choice into a coroutine on the given scope that runs AddReactionAction, built from
 * the api, message and emoji.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddReactionFromPicker(private val scope: CoroutineScope, private val api: MessengerApi, private val msg: Message) : (String) -> Unit {
    /**
     * The Job is dropped so the call returns Unit.
     */
    override fun invoke(emoji: String) = scope.launch { AddReactionAction(api, msg, emoji).run() }.let { Unit }
}

/*
 * Deletes one message through the repository on a coroutine launched in the given scope, so invoke
 * returns before the deletion completes.
 */
package com.selvevik.android.ui.screen

import com.selvevik.shared.model.Message
import com.selvevik.shared.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteMessageAction(
    private val scope: CoroutineScope,
    private val messageRepo: MessageRepository,
    private val msg: Message
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            messageRepo.deleteMessage(msg.id)
        }
    }
}

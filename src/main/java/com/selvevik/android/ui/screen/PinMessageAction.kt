/*
 * Pins a message in a chat through the API, then mirrors the pin into two Compose states holding
 * the banner text and pinned message id.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PinMessageAction(
    private val scope: CoroutineScope,
    private val api: MessengerApi,
    private val chatId: Long,
    private val msg: Message,
    private val pinnedText: MutableState<String>,
    private val pinnedMsgId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                api.pinMessage(chatId, msg.id)
                // Both states are set only after pinMessage returns, so a failed call keeps the
                // previous pin shown.
                pinnedText.value = msg.text
                pinnedMsgId.value = msg.id
            } catch (e: Exception) {}
        }
    }
}

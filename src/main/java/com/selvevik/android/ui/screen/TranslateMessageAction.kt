/*
 * Translates a message's text through the API in a launched coroutine and caches the result in a
 * Compose map keyed by message id.
 */
package com.selvevik.android.ui.screen

import androidx.compose.runtime.MutableState
import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TranslateMessageAction(
    private val scope: CoroutineScope,
    private val msg: Message,
    private val api: MessengerApi,
    private val translations: MutableState<Map<Long, String>>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                // Text containing Cyrillic goes to English, anything else to Russian
                val lang = if (msg.text.any { it.code in 0x0400..0x04FF }) "en" else "ru"
                val result = api.translate(msg.text, lang)
                if (result.isNotEmpty()) {
                    // Assigning a new map, not mutating the old one, is what notifies observers;
                    // an empty result stores nothing.
                    translations.value = translations.value + (msg.id to result)
                }
            } catch (e: Exception) {}
        }
    }
}

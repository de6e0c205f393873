/*
 * The chat list screen's state: the repository's chats (cached first, then the server's) and the
 * error of the last failed load.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.model.Chat
import com.selvevik.shared.repository.ChatRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChatListViewModel(private val chatRepo: ChatRepository) {
    val chats: StateFlow<List<Chat>> = chatRepo.chats

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    suspend fun load() {
        try {
            chatRepo.loadChats()
            _error.value = null
        } catch (e: Exception) {
            _error.value = e.message ?: "load_failed"
        }
    }
}

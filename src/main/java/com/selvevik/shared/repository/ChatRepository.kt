/*
 * Keeps the chat list in a StateFlow that loadChats fills first from the cache and then from the
 * API, always reading back from the cache; create, role and kick calls go straight to the API.
 */
package com.selvevik.shared.repository

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.cache.CacheManager
import com.selvevik.shared.model.Chat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

class ChatRepository(
    private val api: MessengerApi,
    private val cache: CacheManager
) {
    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats

    suspend fun loadChats() {
        // 1. Show cached data immediately
        val cached = cache.getAllChats()
        // An empty cache leaves the flow as it was, so a failed fetch can then be detected below.
        if (cached.isNotEmpty()) _chats.value = cached

        // 2. Fetch fresh data, update cache + UI
        try {
            val remote = api.getChats()
            // Clearing before inserting leaves the cache holding only the fetched chats instead of
            // merging them with earlier ones.
            cache.clearChats()
            for (c in remote) cache.insertChat(c)
            _chats.value = cache.getAllChats()
        } catch (e: Exception) {
            // A failed fetch is swallowed when chats are already shown and rethrown only when the
            // list is still empty.
            if (_chats.value.isEmpty()) throw e
        }
    }

    suspend fun createChat(type: String, name: String, memberIds: List<Long>): JsonObject =
        api.createChat(type, name, memberIds)

    suspend fun setRole(chatId: Long, userId: Long, role: String): JsonObject =
        api.setRole(chatId, userId, role)

    suspend fun kick(chatId: Long, userId: Long): JsonObject =
        api.kick(chatId, userId)
}

/*
 * Holds the messages of one chat at a time in a StateFlow; loadMessages records which chat that is
 * and fills the flow from the cache, then from the API. Later changes, from user actions or pushed
 * events, write to the cache and reread up to 200 messages of the current chat into the flow.
 */
package com.selvevik.shared.repository

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.cache.CacheManager
import com.selvevik.shared.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

class MessageRepository(
    private val api: MessengerApi,
    private val cache: CacheManager
) {
    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages
    /**
     * Starts at 0, so before the first loadMessages only messages with chat id 0 refresh the flow.
     */
    private var currentChatId = 0L
    /** Ids of the current chat's messages known to be read: the cache keeps no read flag. */
    private val readIds: MutableSet<Long> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /** Up to 200 cached messages of the chat, with the read flags known here. */
    private fun cached(chatId: Long) = cache.getMessages(chatId, 200).map { if (it.id in readIds) it.copy(read = true) else it }

    suspend fun loadMessages(chatId: Long, beforeId: Long? = null) {
        // Another chat starts empty, so it never shows the previous chat's messages.
        if (chatId != currentChatId) { readIds.clear(); _messages.value = emptyList() }
        currentChatId = chatId

        // 1. Show cached messages immediately
        if (beforeId == null) {
            val cached = cache.getMessages(chatId)
            if (cached.isNotEmpty()) _messages.value = cached
        }

        // 2. Fetch fresh data, update cache + UI
        try {
            val remote = api.getMessages(chatId, beforeId)
            // Fetched messages are added without clearing, so earlier pages stay cached next to
            // new ones.
            for (m in remote) cache.insertMessage(m)
            remote.filter { it.read }.mapTo(readIds) { it.id }
            _messages.value = cached(chatId)
        } catch (e: Exception) {
            if (_messages.value.isEmpty()) throw e
        }
    }

    suspend fun sendMessage(chatId: Long, text: String, replyTo: Long? = null) {
        api.sendMessage(chatId, text, replyTo)
        // The sent message is not cached here, so it appears in the flow only once another path,
        // such as onNewMessage, caches it.
        _messages.value = cached(chatId)
    }

    suspend fun editMessage(msgId: Long, text: String): JsonObject =
        api.editMessage(msgId, text)

    suspend fun deleteMessage(msgId: Long) {
        api.deleteMessage(msgId)
        cache.deleteMessage(msgId)
        _messages.value = cached(currentChatId)
    }

    suspend fun forwardMessage(msgId: Long, chatId: Long): JsonObject =
        api.forwardMessage(msgId, chatId)

    suspend fun addReaction(msgId: Long, emoji: String): JsonObject =
        api.addReaction(msgId, emoji)

    suspend fun markRead(chatId: Long): JsonObject =
        api.markRead(chatId)

    fun onNewMessage(msg: Message) {
        cache.insertMessage(msg)
        if (msg.chatId == currentChatId) {
            _messages.value = cached(currentChatId)
        }
    }

    fun removeFromCache(msgId: Long) {
        cache.deleteMessage(msgId)
        _messages.value = cached(currentChatId)
    }

    fun markMessagesRead(chatId: Long, readerId: Long) {
        if (chatId == currentChatId) {
            // This changes only the flow, not the cache, and every unread message in the list
            // becomes read.
            _messages.value.mapTo(readIds) { it.id }
            _messages.value = _messages.value.map { msg ->
                if (!msg.read) msg.copy(read = true) else msg
            }
        }
    }

    fun updateReactions(msgId: Long, reactions: Map<String, Int>) {
        cache.updateReactions(msgId, reactions)
        _messages.value = _messages.value.map { msg ->
            if (msg.id == msgId) msg.copy(reactions = reactions) else msg
        }
    }
}

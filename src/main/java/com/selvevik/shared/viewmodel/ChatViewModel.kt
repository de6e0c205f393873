/*
 * Turns a stream of socket events into observable chat state and forwards the user's chat actions
 * to the repositories and the socket. Once observeEvents is started, message events flow into
 * MessageRepository, whose messages flow is exposed as is, while typing, presence, pin and call
 * events update this class's own flows. openChat records the current chat id, which the Typing and
 * Pin filters and loadMore, send and sendTyping all read, so it should be called before those.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.api.MessengerWebSocket
import com.selvevik.shared.model.Message
import com.selvevik.shared.model.WsEvent
import com.selvevik.shared.repository.ChatRepository
import com.selvevik.shared.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Observes WS events, manages chat state.
 */
class ChatViewModel(
    private val messageRepo: MessageRepository,
    private val ws: MessengerWebSocket,
    private val chatRepo: ChatRepository,
) {
    val messages: StateFlow<List<Message>> = messageRepo.messages
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading
    private val _typingUsers = MutableStateFlow<Set<Long>>(emptySet())
    val typingUsers: StateFlow<Set<Long>> = _typingUsers
    private val _onlineUsers = MutableStateFlow<Set<Long>>(emptySet())
    val onlineUsers: StateFlow<Set<Long>> = _onlineUsers
    private val _lastSeen = MutableStateFlow<Map<Long, String>>(emptyMap())
    val lastSeen: StateFlow<Map<Long, String>> = _lastSeen
    private val _pinnedMessage = MutableStateFlow<PinnedInfo?>(null)
    val pinnedMessage: StateFlow<PinnedInfo?> = _pinnedMessage
    /**
     * replay = 1 hands the most recent call event to a collector that subscribes late, and the
     * extra buffer of 10 lets emit return without waiting while collectors are slow.
     */
    private val _callEvent = MutableSharedFlow<WsEvent>(replay = 1, extraBufferCapacity = 10)
    val callEvent: SharedFlow<WsEvent> = _callEvent

    /**
     * Stays 0 until openChat runs, so Typing and Pin events are dropped and sends go to chat 0
     * before then.
     */
    private var currentChatId: Long = 0

    data class PinnedInfo(val msgId: Long, val text: String)

    /** Слушать WS события — вызывать из coroutine scope */
    fun observeEvents(scope: CoroutineScope) {
        scope.launch {
            ws.events.collect { event ->
                when (event) {
                    is WsEvent.MessageReceived -> {
                        val msg = Message(
                            id = event.id, chatId = event.chatId, senderId = event.senderId,
                            sender = event.sender, text = event.text, ts = event.ts,
                            time = event.time, date = event.date, replyTo = event.replyTo,
                            replySender = event.replySender, replyText = event.replyText,
                            forwardedFrom = event.forwardedFrom, edited = event.edited,
                            reactions = event.reactions, fileName = event.fileName,
                            fileType = event.fileType, hasAudio = event.hasAudio,
                            hasVideo = event.hasVideo, hasFile = event.hasFile,
                            msgIdForFile = event.msgIdForFile
                        )
                        messageRepo.onNewMessage(msg)
                    }
                    is WsEvent.Typing -> {
                        // Typing events for any chat other than the open one are ignored.
                        if (event.chatId == currentChatId) {
                            // Being a set, repeated Typing events from one user leave a single
                            // entry; entries leave only through clearTyping.
                            _typingUsers.value = _typingUsers.value + event.userId
                        }
                    }
                    is WsEvent.Online -> {
                        // Any status other than "online" counts as offline and removes the user.
                        if (event.status == "online") _onlineUsers.value = _onlineUsers.value + event.userId
                        else _onlineUsers.value = _onlineUsers.value - event.userId
                        // A null lastSeen keeps the user's previous entry.
                        event.lastSeen?.let { _lastSeen.value = _lastSeen.value + (event.userId to it) }
                    }
                    is WsEvent.ReadReceipt -> messageRepo.markMessagesRead(event.chatId, event.readerId)
                    // A failed reload must not end this coroutine, which handles every later event.
                    is WsEvent.MessageEdited -> if (event.chatId == currentChatId) try { messageRepo.loadMessages(event.chatId) } catch (_: Exception) {}
                    is WsEvent.MessageDeleted -> messageRepo.removeFromCache(event.id)
                    is WsEvent.Reaction -> messageRepo.updateReactions(event.msgId, event.reactions)
                    is WsEvent.Pin -> { if (event.chatId == currentChatId) _pinnedMessage.value = PinnedInfo(event.msgId, event.text) }
                    is WsEvent.IncomingCall, is WsEvent.CallAccepted, is WsEvent.CallEnded, is WsEvent.CallSignal -> {
                        // If the buffer fills, emit suspends this collector and delays every other
                        // event type too.
                        _callEvent.emit(event)
                    }
                    is WsEvent.NewChat -> {
                        // Reload failures are ignored
                        try {
                            // The catch keeps one failed reload from ending the launched
                            // coroutine, which would stop all further event handling.
                            chatRepo.loadChats()
                        } catch (e: Exception) {
                        }
                    }
                    else -> {}
                }
            }
        }
    }

    suspend fun openChat(chatId: Long) {
        // Set before loading so Typing and Pin events that arrive during the load are matched to
        // the new chat.
        currentChatId = chatId
        // The previous chat's pin and typing users do not belong to this one.
        _pinnedMessage.value = null
        _typingUsers.value = emptySet()
        _isLoading.value = true
        // markRead runs only after loadMessages succeeds, and finally clears isLoading even when
        // either throws.
        try {
            messageRepo.loadMessages(chatId)
            messageRepo.markRead(chatId)
        } finally { _isLoading.value = false }
    }

    suspend fun loadMore() {
        // The id of the first message in the list is passed as beforeId; with no messages loaded
        // it returns without a request.
        val oldestId = messages.value.firstOrNull()?.id ?: return
        messageRepo.loadMessages(currentChatId, beforeId = oldestId)
    }

    suspend fun send(text: String, replyTo: Long? = null) {
        messageRepo.sendMessage(currentChatId, text, replyTo)
    }

    suspend fun sendTyping() { ws.sendTyping(currentChatId) }

    /**
     * Removing an id that is not in the set leaves it unchanged.
     */
    fun clearTyping(userId: Long) { _typingUsers.value = _typingUsers.value - userId }
}

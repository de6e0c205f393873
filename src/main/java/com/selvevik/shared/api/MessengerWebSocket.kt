/*
 * Keeps one token-authenticated WebSocket connection alive, decoding incoming text frames into
 * WsEvent values on a shared flow and reporting progress on a state flow. connect launches a loop
 * that dials, pings every 30 seconds, reads frames until the socket closes, then waits with a
 * doubling backoff and dials again. disconnect cancels that loop. The send methods write JSON to
 * whichever session is currently open.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.WsEvent
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.readText
import io.ktor.websocket.send
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * WebSocket client with auto-reconnect and heartbeat.
 */
class MessengerWebSocket(private val config: ApiConfig) {
    private var session: WebSocketSession? = null
    private var wsJob: Job? = null

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * With no replay, events emitted while nothing collects are lost; up to 64 can queue for slow
     * collectors before emit suspends the read loop.
     */
    private val _events = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<WsEvent> = _events

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    val connectionState: StateFlow<ConnectionState> = _connectionState

    // Current reconnect backoff, kept across connect() calls
    private var reconnectDelay = 1000L

    enum class ConnectionState { DISCONNECTED, CONNECTING, CONNECTED }

    /**
     * Connect with auto-reconnect. Backoff: 1s, 2s, 4s, 8s, 16s, max 30s.
     */
    fun connect(client: HttpClient, scope: CoroutineScope) {
        wsJob?.cancel()
        // Cancelling the previous job first keeps a single reconnect loop per instance. A null
        // token makes the job return at once, ending the loop with no retry.
        wsJob = scope.launch {
            while (isActive) {
                try {
                    _connectionState.value = ConnectionState.CONNECTING
                    client.webSocket(
                        urlString = "${config.wsUrl}?token=${config.token.value ?: return@launch}",
                    ) {
                        // Publishing the session lets sendTyping and subscribePresence reach this
                        // connection.
                        session = this
                        _connectionState.value = ConnectionState.CONNECTED
                        reconnectDelay = 1000L // reset backoff on success

                        // Heartbeat pings
                        val pingJob = launch {
                            while (isActive) {
                                delay(30_000)
                                // A failed ping is ignored; the read loop below ends when the
                                // socket closes.
                                try { send("ping") } catch (_: Exception) { /* disconnected */ }
                            }
                        }

                        try {
                            for (frame in incoming) {
                                if (frame is Frame.Text) {
                                    val text = frame.readText()
                                    // Pong replies to the heartbeat carry no event and are
                                    // skipped.
                                    if (text == "pong") continue
                                    // Frames that fail to decode are dropped so one bad message
                                    // cannot end the connection.
                                    try {
                                        val event = json.decodeFromString<WsEvent>(text)
                                        _events.emit(event)
                                    } catch (_: Exception) { /* skip unknown frames */ }
                                }
                            }
                        } finally {
                            // Stops the heartbeat whenever reading ends, normally or by exception.
                            pingJob.cancel()
                        }
                    }
                } catch (_: Exception) { /* connection failed */ }

                // Reached after a clean close or any failure, so both paths reconnect.
                session = null
                _connectionState.value = ConnectionState.DISCONNECTED
                delay(reconnectDelay)
                // Delays run 1000, 2000, 4000, 8000, 16000, then 32000 is capped to 30000.
                reconnectDelay = (reconnectDelay * 2).coerceAtMost(30_000L)
            }
        }
    }

    /**
     * Cancelling the job stops reconnecting, which connect alone can restart.
     */
    fun disconnect() {
        wsJob?.cancel()
        wsJob = null
        session = null
        _connectionState.value = ConnectionState.DISCONNECTED
    }

    /**
     * Does nothing when no session is open; send errors are swallowed.
     */
    suspend fun sendTyping(chatId: Long) {
        try {
            session?.send(buildJsonObject {
                put("type", "typing")
                put("chat_id", chatId)
            }.toString())
        } catch (_: Exception) { /* disconnected */ }
    }

    suspend fun subscribePresence(userIds: List<Long>) {
        try {
            session?.send(buildJsonObject {
                put("type", "subscribe_presence")
                put("user_ids", JsonArray(userIds.map { JsonPrimitive(it) }))
            }.toString())
        } catch (_: Exception) { /* disconnected */ }
    }
}

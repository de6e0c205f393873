/*
 * Defines every event sent over the WebSocket as one sealed kotlinx.serialization hierarchy. Each
 * JSON object decodes to exactly one subclass, picked by matching its "ev" value to a @SerialName.
 * @SerialName on properties maps the snake_case JSON keys to camelCase fields. A property with a
 * default may be missing from incoming JSON, but one without a default must be present or decoding
 * fails.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator
import kotlinx.serialization.json.JsonElement

/**
 * WebSocket events.
 */
@Serializable
@JsonClassDiscriminator("ev") // Event type is carried in the "ev" field
sealed class WsEvent {

    /**
     * Only id, chat_id and sender_id are required, so
     * {"ev":"msg","id":5,"chat_id":2,"sender_id":9} decodes with empty text, ts 0, no reply, no
     * forward and no attachment flags set. reactions maps a string key to an Int count.
     */
    @Serializable
    @SerialName("msg")
    data class MessageReceived(
        val id: Long, @SerialName("chat_id") val chatId: Long,
        @SerialName("sender_id") val senderId: Long, val sender: String = "",
        val text: String = "", val ts: Long = 0L, val time: String = "", val date: String = "",
        @SerialName("reply_to") val replyTo: Long? = null, @SerialName("reply_sender") val replySender: String? = null,
        @SerialName("reply_text") val replyText: String? = null, @SerialName("forwarded_from") val forwardedFrom: Long? = null,
        val edited: Boolean = false, val reactions: Map<String, Int> = emptyMap(),
        @SerialName("file_name") val fileName: String? = null, @SerialName("file_type") val fileType: String? = null,
        @SerialName("has_audio") val hasAudio: Boolean = false, @SerialName("has_video") val hasVideo: Boolean = false,
        @SerialName("has_file") val hasFile: Boolean = false, @SerialName("msg_id_for_file") val msgIdForFile: Long? = null,
    ) : WsEvent()

    /**
     * Both ids are required, and the event carries nothing else.
     */
    @Serializable @SerialName("typing")
    data class Typing(
        @SerialName("chat_id") val chatId: Long, @SerialName("user_id") val userId: Long,
    ) : WsEvent()

    @Serializable @SerialName("read")
    data class ReadReceipt(
        @SerialName("chat_id") val chatId: Long, @SerialName("reader_id") val readerId: Long,
    ) : WsEvent()

    /**
     * status is an unrestricted string, and lastSeen is null when the key is absent or null.
     */
    @Serializable @SerialName("online")
    data class Online(
        @SerialName("user_id") val userId: Long, val status: String, @SerialName("last_seen") val lastSeen: String? = null,
    ) : WsEvent()

    /**
     * Carries only the new text, keyed by message id and chat id, with no edited flag or
     * timestamp.
     */
    @Serializable @SerialName("edit_msg")
    data class MessageEdited(
        val id: Long, @SerialName("chat_id") val chatId: Long, val text: String,
    ) : WsEvent()

    @Serializable @SerialName("delete_msg")
    data class MessageDeleted(
        val id: Long, @SerialName("chat_id") val chatId: Long,
    ) : WsEvent()

    /**
     * Has no chat id, so a receiver can only find the target message by msgId. The whole reactions
     * map is sent.
     */
    @Serializable @SerialName("reaction")
    data class Reaction(
        @SerialName("msg_id") val msgId: Long, val reactions: Map<String, Int>,
    ) : WsEvent()

    @Serializable @SerialName("pin")
    data class Pin(
        @SerialName("chat_id") val chatId: Long, @SerialName("msg_id") val msgId: Long, val text: String = "",
    ) : WsEvent()

    @Serializable @SerialName("new_chat")
    data class NewChat(
        val id: Long, val type: String, val name: String = "",
    ) : WsEvent()

    /**
     * question and options are required. votes defaults to an empty list, so its size need not
     * match options.
     */
    @Serializable @SerialName("poll")
    data class PollCreated(
        @SerialName("poll_id") val pollId: Long, @SerialName("chat_id") val chatId: Long, val sender: String = "",
        val question: String, val options: List<String>,
        val votes: List<Int> = emptyList(), val ts: Long = 0L,
        val time: String = "", val date: String = "",
    ) : WsEvent()

    /**
     * Sends the full votes list for pollId, with no chat id.
     */
    @Serializable @SerialName("poll_update")
    data class PollUpdate(
        @SerialName("poll_id") val pollId: Long, val votes: List<Int>,
    ) : WsEvent()

    // ── Call signaling ─────────────────────────────────────
    @Serializable @SerialName("incoming_call")
    data class IncomingCall(
        @SerialName("call_id") val callId: String, @SerialName("caller_id") val callerId: Long,
        @SerialName("caller_name") val callerName: String, val type: String,
    ) : WsEvent()

    /**
     * Identifies the call only by its string id.
     */
    @Serializable @SerialName("call_accepted")
    data class CallAccepted(
        @SerialName("call_id") val callId: String,
    ) : WsEvent()

    /**
     * reason defaults to an empty string when omitted.
     */
    @Serializable @SerialName("call_ended")
    data class CallEnded(
        @SerialName("call_id") val callId: String, val reason: String = "",
    ) : WsEvent()

    /**
     * data is kept as a raw JsonElement, so its shape can vary with signalType. It is null when
     * the key is absent.
     */
    @Serializable @SerialName("call_signal")
    data class CallSignal(
        @SerialName("call_id") val callId: String, @SerialName("signal_type") val signalType: String,
        val data: JsonElement? = null,
    ) : WsEvent()
}

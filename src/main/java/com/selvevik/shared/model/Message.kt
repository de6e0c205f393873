/*
 * Holds one chat message as an immutable value that kotlinx.serialization converts to and from
 * JSON, with snake_case keys bound to Kotlin names through SerialName.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, chatId and senderId must appear in the input, since every other property has a default;
 * a payload lacking the reply keys, for example, decodes with replyTo, replySender and replyText
 * null.
 */
@Serializable
data class Message(
    val id: Long,
    @SerialName("chat_id") val chatId: Long,
    @SerialName("sender_id") val senderId: Long,
    val sender: String = "",
    val text: String = "",
    val ts: Long = 0L,
    val time: String = "",
    val date: String = "",
    @SerialName("reply_to") val replyTo: Long? = null,
    @SerialName("reply_sender") val replySender: String? = null,
    @SerialName("reply_text") val replyText: String? = null,
    @SerialName("forwarded_from") val forwardedFrom: Long? = null,
    val edited: Boolean = false,
    val reactions: Map<String, Int> = emptyMap(),
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("file_type") val fileType: String? = null,
    @SerialName("has_audio") val hasAudio: Boolean = false,
    @SerialName("has_video") val hasVideo: Boolean = false,
    @SerialName("has_file") val hasFile: Boolean = false,
    @SerialName("msg_id_for_file") val msgIdForFile: Long? = null,
    val read: Boolean = false
)

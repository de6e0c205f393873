/*
 * A poll in a chat, with the vote count of each option (the fields of the "poll" socket event).
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Poll(
    val id: Long,
    @SerialName("chat_id") val chatId: Long,
    val sender: String = "",
    val question: String,
    val options: List<String>,
    val votes: List<Int> = emptyList(),
    val ts: Long = 0L,
    val time: String = "",
    val date: String = "",
)

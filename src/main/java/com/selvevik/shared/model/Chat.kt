/*
 * Holds one chat as a serializable record whose snake_case wire keys map to Kotlin properties
 * through SerialName annotations.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id lacks a default, so decoding needs it while absent keys fall back, such as unread to 0.
 */
@Serializable
data class Chat(
    val id: Long,
    val name: String? = null,
    val type: ChatType = ChatType.DIRECT,
    @SerialName("pinned_msg_id") val pinnedMsgId: Long? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("last_msg") val lastMessage: String? = null,
    @SerialName("last_msg_time") val lastMessageTime: String? = null,
    val unread: Int = 0,
    @SerialName("display_name") val displayName: String? = null,
    @SerialName("partner_id") val partnerId: Long? = null,
    @SerialName("partner_last_seen") val partnerLastSeen: Long? = null,
)

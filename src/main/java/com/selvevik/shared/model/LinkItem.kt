/*
 * Serializable record pairing a URL with a message id and timestamp.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * msgId and createdAt map to the keys msg_id and created_at.
 */
@Serializable
data class LinkItem(
    val url: String,
    @SerialName("msg_id") val msgId: Long,
    @SerialName("created_at") val createdAt: Long
)

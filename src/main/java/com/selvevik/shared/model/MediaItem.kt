/*
 * One uploaded file in a chat's gallery: the message that carries it, its name and MIME type.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaItem(
    @SerialName("msg_id") val msgId: Long,
    @SerialName("file_name") val fileName: String,
    @SerialName("file_type") val fileType: String = "",
    @SerialName("created_at") val createdAt: Long = 0L,
)

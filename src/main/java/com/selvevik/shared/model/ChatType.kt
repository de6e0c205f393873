/*
 * Lists chat kinds, serialized as lowercase names.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ChatType {
    /**
     * Chat falls back to DIRECT when type is absent.
     */
    @SerialName("direct") DIRECT,
    @SerialName("group") GROUP,
    @SerialName("channel") CHANNEL,
}

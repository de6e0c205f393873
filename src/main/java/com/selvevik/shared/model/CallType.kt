/*
 * Call kinds, written to JSON as lowercase "audio" or "video" instead of the constant names.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CallType {
    @SerialName("audio")
    AUDIO,
    @SerialName("video")
    VIDEO,
}

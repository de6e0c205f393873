/*
 * Holds a user's appearance preferences as a serializable record; every property has a default, so
 * JSON missing any key still decodes, and snake_case keys map via SerialName.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSettings(
    val theme: String = "light",
    val accent: String = "#3b82f6",
    @SerialName("chat_bg") val chatBg: String = "",
    @SerialName("chat_bg_type") val chatBgType: String = "default",
    @SerialName("avatar_type") val avatarType: String = "initials",
    @SerialName("avatar_icon") val avatarIcon: String = "",
    @SerialName("bubble_glass") val bubbleGlass: Boolean = false,
)

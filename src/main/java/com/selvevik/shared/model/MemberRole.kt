/*
 * Member roles, serialized as the lowercase strings admin, moderator and member instead of the
 * constant names.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MemberRole {
    @SerialName("admin")
    ADMIN,
    @SerialName("moderator")
    MODERATOR,
    @SerialName("member")
    MEMBER
}

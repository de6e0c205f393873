/*
 * Serializable member record: the JSON key user_id maps to userId, and a missing role decodes as
 * MEMBER.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Member(
    @SerialName("user_id")
    val userId: Long,
    val username: String,
    val role: MemberRole = MemberRole.MEMBER
)

/*
 * Serializable user record whose JSON keys use snake_case.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing last_seen or created_at decode to defaults instead of failing.
 */
@Serializable
data class User(
    val id: Long,
    val username: String,
    @SerialName("last_seen")
    val lastSeen: Long = 0,
    @SerialName("created_at")
    val createdAt: String = "",
)

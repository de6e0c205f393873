/*
 * Serializable token, user id and username; the id is read from and written to the JSON key "id".
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(val token: String, @SerialName("id") val userId: Long, val username: String)

/*
 * Serializable TURN login; urls decodes as empty when absent.
 */
package com.selvevik.shared.model

import kotlinx.serialization.Serializable

@Serializable
data class TurnCredentials(
    val username: String,
    val credential: String,
    val urls: List<String> = emptyList(),
)

/*
 * Serializable contact record exchanged as JSON.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * contactId uses the key contact_id; input may omit username.
 */
@Serializable
data class Contact(
    @SerialName("contact_id") val contactId: Long,
    val nickname: String,
    val username: String = ""
)

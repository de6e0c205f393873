/*
 * Serializable call record linking caller and callee ids, with snake_case JSON keys and a
 * CallType.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CallSession(
    @SerialName("call_id")
    val callId: String,
    @SerialName("caller_id")
    val callerId: Long,
    @SerialName("callee_id")
    val calleeId: Long,
    val type: CallType
)

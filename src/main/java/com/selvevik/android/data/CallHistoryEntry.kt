/*
 * One call-log record, serializable so CallHistoryRepository can store lists of these as JSON.
 */
package com.selvevik.android.data

import kotlinx.serialization.Serializable

@Serializable
data class CallHistoryEntry(
    val peerId: Long,
    val peerName: String,
    val type: String,
    val direction: String,
    val ts: Long,
    val durationSec: Long,
    val status: String,
)

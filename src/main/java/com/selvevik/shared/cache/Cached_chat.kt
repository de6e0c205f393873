/*
 * Holds one cached chat row, with fields named after its columns and nullable where insertChat may
 * store null.
 */
package com.selvevik.shared.cache

data class Cached_chat(
    val id: Long,
    val name: String?,
    val type: String,
    val pinned_msg_id: Long?,
    val display_name: String?,
    val partner_id: Long?,
    val partner_last_seen: Long?,
    val last_msg: String?,
    val last_msg_time: String?,
    val unread: Long,
    val updated_at: Long,
)

/*
 * One page of link items with a cursor for paging.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * nextCursor maps to next_cursor and defaults to null when missing.
 */
@Serializable
data class LinksPage(
    val items: List<LinkItem>,
    @SerialName("next_cursor") val nextCursor: Long? = null
)

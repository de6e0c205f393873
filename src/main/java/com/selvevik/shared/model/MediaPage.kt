/*
 * One page of media or file items with a cursor for paging, as LinksPage is for links.
 */
package com.selvevik.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MediaPage(
    val items: List<MediaItem>,
    @SerialName("next_cursor") val nextCursor: Long? = null
)

/*
 * Holds a cached user's id, username and last-seen value.
 */
package com.selvevik.shared.cache

data class Cached_user(
  val id: Long,
  val username: String,
  val last_seen: Long,
)

/*
 * Holds one user's cached appearance settings as plain strings.
 */
package com.selvevik.shared.cache

data class Cached_settings(
  val user_id: Long,
  val theme: String,
  val accent: String,
  val chat_bg: String,
  val chat_bg_type: String,
  val avatar_type: String,
  val avatar_icon: String,
)

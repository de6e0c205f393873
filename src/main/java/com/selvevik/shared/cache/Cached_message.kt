/*
 * Holds one cached chat message row. Reply, forward and attachment fields are nullable, and
 * reactions are kept as a single text value.
 */
package com.selvevik.shared.cache

data class Cached_message(
  val id: Long,
  val chat_id: Long,
  val sender_id: Long,
  val sender: String,
  val text: String,
  val ts: Long,
  val time: String,
  val date: String,
  val reply_to: Long?,
  val reply_sender: String?,
  val reply_text: String?,
  val forwarded_from: Long?,
  val edited: Long,
  val file_name: String?,
  val file_type: String?,
  val has_audio: Long,
  val has_video: Long,
  val has_file: Long,
  val reactions_json: String,
)

/*
 * Implements the MessengerCache database on top of a SQLDelight SqlDriver. Transactions come from
 * TransacterImpl and queries from MessengerCacheQueries, and both are built on the same driver.
 * The nested Schema creates four cache tables and one index at version 1. Its migrate step runs no
 * statements.
 */
package com.selvevik.shared.cache.shared

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.selvevik.shared.cache.MessengerCache
import com.selvevik.shared.cache.MessengerCacheQueries

internal class MessengerCacheImpl(
    driver: SqlDriver
) : TransacterImpl(driver), MessengerCache {
  /**
   * Built on the constructor's driver, the same one handed to TransacterImpl, so queries and
   * transactions share a single connection source.
   */
  public override val messengerCacheQueries: MessengerCacheQueries =
      MessengerCacheQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    // Version 1 matches the tables created below. Migrate does nothing for any pair of old and new
    // versions.
    public override val version: Long
      get() = 1

    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // A null identifier means SQLDelight keeps no cached prepared statement, and 0 is the
      // parameter count. trimMargin strips each leading "|" margin from the SQL text.
      driver.execute(null, """
          |CREATE TABLE cached_user (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    username TEXT NOT NULL,
          |    last_seen INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE cached_chat (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    name TEXT,
          |    type TEXT NOT NULL DEFAULT 'direct',
          |    pinned_msg_id INTEGER,
          |    display_name TEXT,
          |    partner_id INTEGER,
          |    partner_last_seen INTEGER,
          |    last_msg TEXT,
          |    last_msg_time TEXT,
          |    unread INTEGER NOT NULL DEFAULT 0,
          |    updated_at INTEGER NOT NULL DEFAULT 0
          |)
          """.trimMargin(), 0)
      // Boolean-like flags such as edited and has_audio are INTEGER 0/1 because SQLite has no
      // boolean type. The reactions_json column defaults to an empty JSON object.
      driver.execute(null, """
          |CREATE TABLE cached_message (
          |    id INTEGER NOT NULL PRIMARY KEY,
          |    chat_id INTEGER NOT NULL,
          |    sender_id INTEGER NOT NULL,
          |    sender TEXT NOT NULL DEFAULT '',
          |    text TEXT NOT NULL DEFAULT '',
          |    ts INTEGER NOT NULL DEFAULT 0,
          |    time TEXT NOT NULL DEFAULT '',
          |    date TEXT NOT NULL DEFAULT '',
          |    reply_to INTEGER,
          |    reply_sender TEXT,
          |    reply_text TEXT,
          |    forwarded_from INTEGER,
          |    edited INTEGER NOT NULL DEFAULT 0,
          |    file_name TEXT,
          |    file_type TEXT,
          |    has_audio INTEGER NOT NULL DEFAULT 0,
          |    has_video INTEGER NOT NULL DEFAULT 0,
          |    has_file INTEGER NOT NULL DEFAULT 0,
          |    reactions_json TEXT NOT NULL DEFAULT '{}'
          |)
          """.trimMargin(), 0)
      // Keyed by user_id, so each user has at most one settings row.
      driver.execute(null, """
          |CREATE TABLE cached_settings (
          |    user_id INTEGER NOT NULL PRIMARY KEY,
          |    theme TEXT NOT NULL DEFAULT 'light',
          |    accent TEXT NOT NULL DEFAULT '#3b82f6',
          |    chat_bg TEXT NOT NULL DEFAULT '',
          |    chat_bg_type TEXT NOT NULL DEFAULT 'default',
          |    avatar_type TEXT NOT NULL DEFAULT 'initials',
          |    avatar_icon TEXT NOT NULL DEFAULT ''
          |)
          """.trimMargin(), 0)
      // The composite (chat_id, ts) index lets the database fetch one chat's messages already
      // ordered by ts.
      driver.execute(null, "CREATE INDEX idx_cached_message_chat ON cached_message(chat_id, ts)",
          0)
      return QueryResult.Unit
    }

    // Returns QueryResult.Unit without touching the driver, whatever the versions or callbacks.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

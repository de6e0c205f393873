/*
 * Keeps a local SQLite cache of chats, messages, users and per-user settings, and gives typed
 * reads and writes over it through a SqlDriver. Each read returns a Query that runs its SQL
 * through the driver when executed and hands every cursor row to a mapper by column position. A
 * convenience overload of each read builds the matching row class from that mapper. Readers listen
 * on one table name, and every write calls notifyQueries with that same table name after its
 * statement, so live queries on that table re-run. Reads and writes share only the driver.
 */
package com.selvevik.shared.cache

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver passed here is the one every statement, query and listener below goes through.
 */
public class MessengerCacheQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Returns every cached chat, most recently updated first. This parameterless read uses the Query
   * factory with the table list instead of a custom class, so it listens on cached_chat like the
   * others. The mapper receives cursor columns 0 to 10 in SELECT order. Columns asserted with !!
   * (id, type, unread, updated_at) throw NullPointerException if the stored value is NULL.
   */
  public fun <T : Any> getAllChats(mapper: (
    id: Long,
    name: String?,
    type: String,
    pinned_msg_id: Long?,
    display_name: String?,
    partner_id: Long?,
    partner_last_seen: Long?,
    last_msg: String?,
    last_msg_time: String?,
    unread: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(1_765_273_050, arrayOf("cached_chat"), driver, "MessengerCache.sq",
      "getAllChats",
      "SELECT cached_chat.id, cached_chat.name, cached_chat.type, cached_chat.pinned_msg_id, cached_chat.display_name, cached_chat.partner_id, cached_chat.partner_last_seen, cached_chat.last_msg, cached_chat.last_msg_time, cached_chat.unread, cached_chat.updated_at FROM cached_chat ORDER BY updated_at DESC") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * Maps each row straight into Cached_chat, passing the eleven values through in the same order
   * as the SELECT list.
   */
  public fun getAllChats(): Query<Cached_chat> = getAllChats { id, name, type, pinned_msg_id,
      display_name, partner_id, partner_last_seen, last_msg, last_msg_time, unread, updated_at ->
    Cached_chat(
      id,
      name,
      type,
      pinned_msg_id,
      display_name,
      partner_id,
      partner_last_seen,
      last_msg,
      last_msg_time,
      unread,
      updated_at
    )
  }

  /**
   * Looks up one chat by id, so the result has at most one row. The mapper uses the same column
   * positions and null assertions as getAllChats, which keeps both reads producing the same shape.
   */
  public fun <T : Any> getChatById(id: Long, mapper: (
    id: Long,
    name: String?,
    type: String,
    pinned_msg_id: Long?,
    display_name: String?,
    partner_id: Long?,
    partner_last_seen: Long?,
    last_msg: String?,
    last_msg_time: String?,
    unread: Long,
    updated_at: Long,
  ) -> T): Query<T> = GetChatByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!
    )
  }

  /**
   * The lambda's first parameter is named id_ so it does not shadow the id argument that selects
   * the row.
   */
  public fun getChatById(id: Long): Query<Cached_chat> = getChatById(id) { id_,
      name, type, pinned_msg_id, display_name, partner_id, partner_last_seen, last_msg,
      last_msg_time, unread, updated_at ->
    Cached_chat(
      id_,
      name,
      type,
      pinned_msg_id,
      display_name,
      partner_id,
      partner_last_seen,
      last_msg,
      last_msg_time,
      unread,
      updated_at
    )
  }

  /**
   * Reads the newest messages of one chat, where value becomes the SQL LIMIT. For example, chat_id
   * 7 with value 50 gives at most 50 rows of chat 7, highest ts first. The mapper reads columns 0
   * to 18 in SELECT order, and only reply_to, reply_sender, reply_text, forwarded_from, file_name
   * and file_type may be null.
   */
  public fun <T : Any> getMessagesByChatId(
    chat_id: Long,
    value: Long,
    mapper: (
      id: Long,
      chat_id: Long,
      sender_id: Long,
      sender: String,
      text: String,
      ts: Long,
      time: String,
      date: String,
      reply_to: Long?,
      reply_sender: String?,
      reply_text: String?,
      forwarded_from: Long?,
      edited: Long,
      file_name: String?,
      file_type: String?,
      has_audio: Long,
      has_video: Long,
      has_file: Long,
      reactions_json: String,
    ) -> T,
  ): Query<T> = GetMessagesByChatIdQuery(chat_id, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * The parameter is named value_ so it does not clash with the lambda's own names. It still binds
   * as the LIMIT.
   */
  public fun getMessagesByChatId(chat_id: Long, value_: Long): Query<Cached_message> =
      getMessagesByChatId(chat_id, value_) { id, chat_id_, sender_id, sender, text, ts, time, date,
      reply_to, reply_sender, reply_text, forwarded_from, edited, file_name, file_type, has_audio,
      has_video, has_file, reactions_json ->
    Cached_message(
      id,
      chat_id_,
      sender_id,
      sender,
      text,
      ts,
      time,
      date,
      reply_to,
      reply_sender,
      reply_text,
      forwarded_from,
      edited,
      file_name,
      file_type,
      has_audio,
      has_video,
      has_file,
      reactions_json
    )
  }

  /**
   * Pages backwards from a known message. Only rows of chat_id whose id is strictly less than the
   * given id are kept, then sorted by ts descending and capped at value. For example, id 100 and
   * value 20 return up to 20 rows with id 99 or lower. Passing the smallest id from the previous
   * page fetches the next older page.
   */
  public fun <T : Any> getMessagesBefore(
    chat_id: Long,
    id: Long,
    value: Long,
    mapper: (
      id: Long,
      chat_id: Long,
      sender_id: Long,
      sender: String,
      text: String,
      ts: Long,
      time: String,
      date: String,
      reply_to: Long?,
      reply_sender: String?,
      reply_text: String?,
      forwarded_from: Long?,
      edited: Long,
      file_name: String?,
      file_type: String?,
      has_audio: Long,
      has_video: Long,
      has_file: Long,
      reactions_json: String,
    ) -> T,
  ): Query<T> = GetMessagesBeforeQuery(chat_id, id, value) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7)!!,
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11),
      cursor.getLong(12)!!,
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getLong(17)!!,
      cursor.getString(18)!!
    )
  }

  /**
   * Builds Cached_message from the same nineteen positional values that getMessagesByChatId uses,
   * so both readers yield identical objects.
   */
  public fun getMessagesBefore(
    chat_id: Long,
    id: Long,
    value_: Long,
  ): Query<Cached_message> = getMessagesBefore(chat_id, id, value_) { id_, chat_id_, sender_id,
      sender, text, ts, time, date, reply_to, reply_sender, reply_text, forwarded_from, edited,
      file_name, file_type, has_audio, has_video, has_file, reactions_json ->
    Cached_message(
      id_,
      chat_id_,
      sender_id,
      sender,
      text,
      ts,
      time,
      date,
      reply_to,
      reply_sender,
      reply_text,
      forwarded_from,
      edited,
      file_name,
      file_type,
      has_audio,
      has_video,
      has_file,
      reactions_json
    )
  }

  /**
   * Fetches a single cached user. All three columns are asserted non-null, so a NULL username or
   * last_seen throws while mapping.
   */
  public fun <T : Any> getUserById(id: Long, mapper: (
    id: Long,
    username: String,
    last_seen: Long,
  ) -> T): Query<T> = GetUserByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2)!!
    )
  }

  /**
   * Wraps the row into Cached_user.
   */
  public fun getUserById(id: Long): Query<Cached_user> = getUserById(id) { id_, username, last_seen
      ->
    Cached_user(
      id_,
      username,
      last_seen
    )
  }

  /**
   * Fetches the settings row keyed by user_id. All seven columns are asserted non-null, so every
   * stored setting must be a real value.
   */
  public fun <T : Any> getSettings(user_id: Long, mapper: (
    user_id: Long,
    theme: String,
    accent: String,
    chat_bg: String,
    chat_bg_type: String,
    avatar_type: String,
    avatar_icon: String,
  ) -> T): Query<T> = GetSettingsQuery(user_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!
    )
  }

  /**
   * Wraps the row into Cached_settings.
   */
  public fun getSettings(user_id: Long): Query<Cached_settings> = getSettings(user_id) { user_id_,
      theme, accent, chat_bg, chat_bg_type, avatar_type, avatar_icon ->
    Cached_settings(
      user_id_,
      theme,
      accent,
      chat_bg,
      chat_bg_type,
      avatar_type,
      avatar_icon
    )
  }

  /**
   * Upserts one chat row and wakes listeners on cached_chat.
   */
  public fun insertChat(
    id: Long?,
    name: String?,
    type: String,
    pinned_msg_id: Long?,
    display_name: String?,
    partner_id: Long?,
    partner_last_seen: Long?,
    last_msg: String?,
    last_msg_time: String?,
    unread: Long,
    updated_at: Long,
  ) {
    // INSERT OR REPLACE deletes any existing row that conflicts on a unique key and inserts the
    // new one. Every column is overwritten and none are merged, so callers must pass the full
    // current state of the chat.
    driver.execute(1_729_694_471, """
        |INSERT OR REPLACE INTO cached_chat(id, name, type, pinned_msg_id, display_name, partner_id, partner_last_seen, last_msg, last_msg_time, unread, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 11) {
          // Bind indices are zero-based and follow the order of the placeholders, so reordering
          // columns in the SQL needs the same reordering here.
          bindLong(0, id)
          bindString(1, name)
          bindString(2, type)
          bindLong(3, pinned_msg_id)
          bindString(4, display_name)
          bindLong(5, partner_id)
          bindLong(6, partner_last_seen)
          bindString(7, last_msg)
          bindString(8, last_msg_time)
          bindLong(9, unread)
          bindLong(10, updated_at)
        }
    // Notifying after the statement re-runs getAllChats and getChatById queries, because both
    // listen on cached_chat.
    notifyQueries(1_729_694_471) { emit ->
      emit("cached_chat")
    }
  }

  /**
   * Removes one chat by id. An unknown id deletes nothing, yet listeners are still notified.
   */
  public fun deleteChat(id: Long) {
    driver.execute(identifier = -1_766_849_287, sql = "DELETE FROM cached_chat WHERE id = ?",
        parameters = 1) {
      bindLong(0, id)
    }
    notifyQueries(-1_766_849_287) { emit ->
      emit("cached_chat")
    }
  }

  /**
   * Empties cached_chat entirely. The statement touches no other table.
   */
  public fun clearChats() {
    driver.execute(identifier = 5_005_092, sql = "DELETE FROM cached_chat", parameters = 0)
    // Fires even when the table was already empty, so listeners re-query and get an empty list.
    notifyQueries(5_005_092) { emit ->
      emit("cached_chat")
    }
  }

  /**
   * Upserts one message and wakes listeners on cached_message. The flags edited, has_audio,
   * has_video and has_file are stored as Long values, not Booleans.
   */
  public fun insertMessage(
    id: Long?,
    chat_id: Long,
    sender_id: Long,
    sender: String,
    text: String,
    ts: Long,
    time: String,
    date: String,
    reply_to: Long?,
    reply_sender: String?,
    reply_text: String?,
    forwarded_from: Long?,
    edited: Long,
    file_name: String?,
    file_type: String?,
    has_audio: Long,
    has_video: Long,
    has_file: Long,
    reactions_json: String,
  ) {
    // A replace overwrites the whole row, including reactions_json, so reinserting a message with
    // stale reactions discards newer ones written by updateReactions.
    driver.execute(-1_473_726_984, """
        |INSERT OR REPLACE INTO cached_message(id, chat_id, sender_id, sender, text, ts, time, date, reply_to, reply_sender, reply_text, forwarded_from, edited, file_name, file_type, has_audio, has_video, has_file, reactions_json)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 19) {
          bindLong(0, id)
          bindLong(1, chat_id)
          bindLong(2, sender_id)
          bindString(3, sender)
          bindString(4, text)
          bindLong(5, ts)
          bindString(6, time)
          bindString(7, date)
          bindLong(8, reply_to)
          bindString(9, reply_sender)
          bindString(10, reply_text)
          bindLong(11, forwarded_from)
          bindLong(12, edited)
          bindString(13, file_name)
          bindString(14, file_type)
          bindLong(15, has_audio)
          bindLong(16, has_video)
          bindLong(17, has_file)
          bindString(18, reactions_json)
        }
    // Both paging readers listen on cached_message, so any open message list re-runs after this
    // insert.
    notifyQueries(-1_473_726_984) { emit ->
      emit("cached_message")
    }
  }

  /**
   * Changes only the reactions_json column of one message and leaves the other columns untouched.
   * If no row has this id, nothing changes, but the notification below still fires.
   */
  public fun updateReactions(reactions_json: String, id: Long) {
    // The bind order puts reactions_json first and id second, matching the SET placeholder before
    // the WHERE placeholder.
    driver.execute(247_776_523, "UPDATE cached_message SET reactions_json = ? WHERE id = ?", 2) {
          bindString(0, reactions_json)
          bindLong(1, id)
        }
    notifyQueries(247_776_523) { emit ->
      emit("cached_message")
    }
  }

  /**
   * Deletes a single message by id and then notifies cached_message listeners.
   */
  public fun deleteMessage(id: Long) {
    driver.execute(identifier = -1_166_991_674, sql = "DELETE FROM cached_message WHERE id = ?",
        parameters = 1) {
      bindLong(0, id)
    }
    notifyQueries(-1_166_991_674) { emit ->
      emit("cached_message")
    }
  }

  /**
   * Prunes messages older than a cutoff. The comparison is strict, so with ts 1000 a row with ts
   * 999 goes and a row with ts exactly 1000 stays.
   */
  public fun deleteOldMessages(ts: Long) {
    driver.execute(identifier = 1_895_474_130, sql = "DELETE FROM cached_message WHERE ts < ?",
        parameters = 1) {
      bindLong(0, ts)
    }
    notifyQueries(1_895_474_130) { emit ->
      emit("cached_message")
    }
  }

  /**
   * Removes every cached message of one chat. The chat row itself stays in cached_chat.
   */
  public fun clearMessagesForChat(chat_id: Long) {
    driver.execute(identifier = -1_347_690_338, sql = "DELETE FROM cached_message WHERE chat_id = ?",
        parameters = 1) {
      bindLong(0, chat_id)
    }
    notifyQueries(-1_347_690_338) { emit ->
      emit("cached_message")
    }
  }

  /**
   * Upserts a user. A later call with the same id replaces username and last_seen together.
   */
  public fun insertUser(
    id: Long?,
    username: String,
    last_seen: Long,
  ) {
    // Binds three values to the three placeholders in column order.
    driver.execute(1_730_241_402, "INSERT OR REPLACE INTO cached_user(id, username, last_seen) VALUES (?, ?, ?)", 3)
        {
          bindLong(0, id)
          bindString(1, username)
          bindLong(2, last_seen)
        }
    notifyQueries(1_730_241_402) { emit ->
      emit("cached_user")
    }
  }

  /**
   * Upserts the settings of one user. All six text settings are required, so a partial update
   * means re-sending the unchanged values too.
   */
  public fun insertSettings(
    user_id: Long?,
    theme: String,
    accent: String,
    chat_bg: String,
    chat_bg_type: String,
    avatar_type: String,
    avatar_icon: String,
  ) {
    // Replacing on user_id keeps at most one settings row per user if user_id is the table's key.
    driver.execute(-839_138_222, """
        |INSERT OR REPLACE INTO cached_settings(user_id, theme, accent, chat_bg, chat_bg_type, avatar_type, avatar_icon)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindLong(0, user_id)
          bindString(1, theme)
          bindString(2, accent)
          bindString(3, chat_bg)
          bindString(4, chat_bg_type)
          bindString(5, avatar_type)
          bindString(6, avatar_icon)
        }
    // Wakes the GetSettingsQuery listeners, which subscribe to cached_settings.
    notifyQueries(-839_138_222) { emit ->
      emit("cached_settings")
    }
  }

  /**
   * Holds the id as a field so each execute binds it again. Re-runs after a notification therefore
   * use the same lookup key.
   */
  private inner class GetChatByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Subscribes by table name. Any write that emits cached_chat invalidates this query, even if
     * it touched a different chat.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_chat", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_chat", listener = listener)
    }

    /**
     * Binds one parameter. The SELECT column order here must stay in step with the cursor indices
     * used in getChatById.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_430_100_522, sql = "SELECT cached_chat.id, cached_chat.name, cached_chat.type, cached_chat.pinned_msg_id, cached_chat.display_name, cached_chat.partner_id, cached_chat.partner_last_seen, cached_chat.last_msg, cached_chat.last_msg_time, cached_chat.unread, cached_chat.updated_at FROM cached_chat WHERE id = ?", mapper, 1) {
      bindLong(0, id)
        }

    override fun toString(): String = "MessengerCache.sq:getChatById"
  }

  /**
   * Keeps chat_id and value (the LIMIT) so that re-executions after cached_message changes return
   * the same window of newest messages.
   */
  private inner class GetMessagesByChatIdQuery<out T : Any>(
    public val chat_id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_message", listener = listener)
    }

    /**
     * Binds chat_id first and value second, matching WHERE before LIMIT. A negative value means no
     * limit in SQLite, so all messages of the chat are returned.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 453_533_206, sql = "SELECT cached_message.id, cached_message.chat_id, cached_message.sender_id, cached_message.sender, cached_message.text, cached_message.ts, cached_message.time, cached_message.date, cached_message.reply_to, cached_message.reply_sender, cached_message.reply_text, cached_message.forwarded_from, cached_message.edited, cached_message.file_name, cached_message.file_type, cached_message.has_audio, cached_message.has_video, cached_message.has_file, cached_message.reactions_json FROM cached_message WHERE chat_id = ? ORDER BY ts DESC LIMIT ?", mapper, 2) {
      bindLong(0, chat_id)
      bindLong(1, value)
        }

    override fun toString(): String = "MessengerCache.sq:getMessagesByChatId"
  }

  /**
   * Stores chat_id, the id upper bound and the LIMIT. A notification re-runs the page with the
   * same bounds rather than shifting it.
   */
  private inner class GetMessagesBeforeQuery<out T : Any>(
    public val chat_id: Long,
    public val id: Long,
    public val value: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_message", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_message", listener = listener)
    }

    /**
     * Three binds in placeholder order: chat_id, then the exclusive id bound, then the row cap.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -231_473_461, sql = "SELECT cached_message.id, cached_message.chat_id, cached_message.sender_id, cached_message.sender, cached_message.text, cached_message.ts, cached_message.time, cached_message.date, cached_message.reply_to, cached_message.reply_sender, cached_message.reply_text, cached_message.forwarded_from, cached_message.edited, cached_message.file_name, cached_message.file_type, cached_message.has_audio, cached_message.has_video, cached_message.has_file, cached_message.reactions_json FROM cached_message WHERE chat_id = ? AND id < ? ORDER BY ts DESC LIMIT ?", mapper, 3) {
      bindLong(0, chat_id)
      bindLong(1, id)
      bindLong(2, value)
        }

    override fun toString(): String = "MessengerCache.sq:getMessagesBefore"
  }

  /**
   * Listens on cached_user only, so chat or message writes never re-run a user lookup.
   */
  private inner class GetUserByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_user", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_user", listener = listener)
    }

    /**
     * Selects the three user columns in the order getUserById reads them by index.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = -273_776_355, sql = "SELECT cached_user.id, cached_user.username, cached_user.last_seen FROM cached_user WHERE id = ?", mapper, 1) {
      bindLong(0, id)
        }

    override fun toString(): String = "MessengerCache.sq:getUserById"
  }

  /**
   * Keeps user_id for rebinding and listens on cached_settings.
   */
  private inner class GetSettingsQuery<out T : Any>(
    public val user_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cached_settings", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cached_settings", listener = listener)
    }

    /**
     * Returns zero or one row for the given user_id, and the mapper then reads columns 0 to 6.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(identifier = 1_427_857_155, sql = "SELECT cached_settings.user_id, cached_settings.theme, cached_settings.accent, cached_settings.chat_bg, cached_settings.chat_bg_type, cached_settings.avatar_type, cached_settings.avatar_icon FROM cached_settings WHERE user_id = ?", mapper, 1) {
      bindLong(0, user_id)
        }

    /**
     * The file and query name returned here identify the query in logs and debugging output.
     */
    override fun toString(): String = "MessengerCache.sq:getSettings"
  }
}

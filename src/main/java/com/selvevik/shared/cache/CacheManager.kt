/*
 * Keeps a local copy of chats, messages and per-user settings in an SQL database and converts
 * between the app's models and row columns. Every method goes through the single query object
 * built at construction. Chats arrive as raw server JSON, while messages and settings arrive as
 * models. Flags are stored as 0 or 1 and reaction counts as JSON text, and both are decoded again
 * on read. Old messages are removed by an age cutoff that callers trigger.
 */
package com.selvevik.shared.cache

import com.selvevik.shared.model.Chat
import com.selvevik.shared.model.ChatType
import com.selvevik.shared.model.Message
import com.selvevik.shared.model.UserSettings
import kotlinx.datetime.Clock
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull

class CacheManager(driverFactory: DriverFactory) {
    /**
     * The driver is created once per instance, and all reads and writes share it through q.
     */
    private val db = MessengerCache(driverFactory.createDriver())
    private val q = db.messengerCacheQueries

    // ── Chats ──────────────────────────────────────────────────────
    fun getAllChats(): List<Chat> {
        // Any stored type other than "group" or "channel" becomes DIRECT. This matches the
        // "direct" default that insertChat writes when the JSON has no type.
        return q.getAllChats().executeAsList().map {
            Chat(
                id = it.id,
                name = it.name,
                type = when (it.type) { "group" -> ChatType.GROUP; "channel" -> ChatType.CHANNEL; else -> ChatType.DIRECT },
                displayName = it.display_name,
                partnerId = it.partner_id,
                partnerLastSeen = it.partner_last_seen,
                lastMessage = it.last_msg,
                lastMessageTime = it.last_msg_time,
                unread = it.unread.toInt(),
                pinnedMsgId = it.pinned_msg_id,
            )
        }
    }

    /**
     * A missing id returns before any write happens. Other absent or null fields fall back to
     * null, "direct" or 0 unread, and a non-integer unread also becomes 0. updated_at is always
     * stamped with the current time, not taken from the JSON.
     */
    fun insertChat(chatJson: JsonObject) {
        q.insertChat(
            id = chatJson["id"]?.jsonPrimitive?.long ?: return,
            name = chatJson["name"]?.jsonPrimitive?.contentOrNull,
            type = chatJson["type"]?.jsonPrimitive?.contentOrNull ?: "direct",
            pinned_msg_id = chatJson["pinned_msg_id"]?.jsonPrimitive?.longOrNull,
            display_name = chatJson["display_name"]?.jsonPrimitive?.contentOrNull,
            partner_id = chatJson["partner_id"]?.jsonPrimitive?.longOrNull,
            partner_last_seen = chatJson["partner_last_seen"]?.jsonPrimitive?.longOrNull,
            last_msg = chatJson["last_msg"]?.jsonPrimitive?.contentOrNull,
            last_msg_time = chatJson["last_msg_time"]?.jsonPrimitive?.contentOrNull,
            unread = chatJson["unread"]?.jsonPrimitive?.intOrNull?.toLong() ?: 0,
            updated_at = Clock.System.now().toEpochMilliseconds(),
        )
    }

    fun clearChats() { q.clearChats() }

    // ── Messages ───────────────────────────────────────────────────
    fun getMessages(chatId: Long, limit: Long = 50): List<Message> {
        // The query's row order is reversed before mapping. Any non-zero flag column reads as
        // true.
        return q.getMessagesByChatId(chatId, limit).executeAsList().reversed().map {
            Message(
                id = it.id,
                chatId = it.chat_id,
                senderId = it.sender_id,
                sender = it.sender,
                text = it.text,
                ts = it.ts,
                time = it.time,
                date = it.date,
                replyTo = it.reply_to,
                replySender = it.reply_sender,
                replyText = it.reply_text,
                forwardedFrom = it.forwarded_from,
                edited = it.edited != 0L,
                reactions = parseReactions(it.reactions_json),
                fileName = it.file_name,
                fileType = it.file_type,
                hasAudio = it.has_audio != 0L,
                hasVideo = it.has_video != 0L,
                hasFile = it.has_file != 0L,
            )
        }
    }

    /**
     * Booleans are written as 1 or 0 to match the non-zero test in getMessages. Reactions go in as
     * a JSON object of emoji key to count, for example {"👍":2}.
     */
    fun insertMessage(msg: Message) {
        q.insertMessage(
            id = msg.id,
            chat_id = msg.chatId,
            sender_id = msg.senderId,
            sender = msg.sender,
            text = msg.text,
            ts = msg.ts,
            time = msg.time,
            date = msg.date,
            reply_to = msg.replyTo,
            reply_sender = msg.replySender,
            reply_text = msg.replyText,
            forwarded_from = msg.forwardedFrom,
            edited = if (msg.edited) 1L else 0L,
            file_name = msg.fileName,
            file_type = msg.fileType,
            has_audio = if (msg.hasAudio) 1L else 0L,
            has_video = if (msg.hasVideo) 1L else 0L,
            has_file = if (msg.hasFile) 1L else 0L,
            reactions_json = Json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), msg.reactions),
        )
    }

    /**
     * Replaces the whole stored reactions JSON for the message rather than merging with it.
     */
    fun updateReactions(msgId: Long, reactions: Map<String, Int>) {
        val json = Json.encodeToString(MapSerializer(String.serializer(), Int.serializer()), reactions)
        q.updateReactions(json, msgId)
    }

    /**
     * Malformed or empty reaction text yields an empty map instead of an exception. This keeps one
     * bad row from failing the whole getMessages list.
     */
    private fun parseReactions(json: String): Map<String, Int> {
        return try {
            Json.decodeFromString(MapSerializer(String.serializer(), Int.serializer()), json)
        } catch (e: Exception) { emptyMap() }
    }

    fun deleteMessage(id: Long) { q.deleteMessage(id) }

    fun evictOldMessages(maxAgeDays: Int = 30) {
        // The 24L makes the product a Long before multiplying. With the default of 30 days it is
        // 2,592,000,000 ms, which is above Int's maximum of 2,147,483,647.
        val cutoff = Clock.System.now().toEpochMilliseconds() - (maxAgeDays * 24L * 60 * 60 * 1000)
        q.deleteOldMessages(cutoff)
    }

    // ── Settings ───────────────────────────────────────────────────
    fun getSettings(userId: Long): UserSettings? {
        // Returns null when the user has no settings row.
        val row = q.getSettings(userId).executeAsOneOrNull() ?: return null
        return UserSettings(
            theme = row.theme,
            accent = row.accent,
            chatBg = row.chat_bg,
            chatBgType = row.chat_bg_type,
            avatarType = row.avatar_type,
            avatarIcon = row.avatar_icon,
        )
    }

    fun insertSettings(userId: Long, s: UserSettings) {
        q.insertSettings(
            user_id = userId,
            theme = s.theme,
            accent = s.accent,
            chat_bg = s.chatBg,
            chat_bg_type = s.chatBgType,
            avatar_type = s.avatarType,
            avatar_icon = s.avatarIcon,
        )
    }
}

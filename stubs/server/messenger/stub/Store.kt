// The stand-in messenger server used by tests and local runs: its in-memory records and the JSON
// shapes the client decodes (User, Chat, Message, Poll, MediaItem). One Store per server, so
// servers in one JVM never share state. Every read or write happens under Store.lock.
package messenger.stub

import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.TreeMap

fun now(): Long = System.currentTimeMillis()
private fun fmt(pattern: String, ts: Long) =
    DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))
fun hhmm(ts: Long) = fmt("HH:mm", ts)
fun ymd(ts: Long) = fmt("yyyy-MM-dd", ts)
fun stamp(ts: Long) = fmt("yyyy-MM-dd HH:mm:ss", ts)
fun sha256(s: String): String =
    MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

/** Defaults of the client's UserSettings; stored settings are these with the user's keys over them. */
val DEFAULT_SETTINGS = buildJsonObject {
    put("theme", "light"); put("accent", "#3b82f6"); put("chat_bg", ""); put("chat_bg_type", "default")
    put("avatar_type", "initials"); put("avatar_icon", ""); put("bubble_glass", false)
}

class FileBlob(val name: String, val type: String, val bytes: ByteArray)

class UserRec(val id: Long, val name: String, val passHash: String, val createdAt: String) {
    var lastSeen = now()
    var avatar: FileBlob? = null
    var settings: JsonObject = DEFAULT_SETTINGS
    val nicknames = LinkedHashMap<Long, String>()   // contact id -> nickname
    val pushSubscriptions = LinkedHashSet<String>()
}

class ChatRec(val id: Long, val type: String, val name: String, val createdAt: String) {
    val roles = LinkedHashMap<Long, String>()       // member id -> owner / admin / moderator / member
    val lastRead = HashMap<Long, Long>()            // member id -> id of the newest message read
    var pinned: Long? = null
    val isDirect get() = type == "direct"
}

class MsgRec(
    val id: Long, val chatId: Long, val senderId: Long, var text: String, val ts: Long,
    val replyTo: Long? = null, val replySender: String? = null, val replyText: String? = null,
    val forwardedFrom: Long? = null,
    val file: FileBlob? = null, val audio: Boolean = false, val video: Boolean = false,
) {
    var edited = false
    val reactions = LinkedHashMap<Long, String>()   // user id -> emoji (one per user)
    /** Shown in the gallery's media tab; every other upload (audio too) is in the files tab. */
    val isMedia get() = file != null && (video || file.type.startsWith("image/") || file.type.startsWith("video/"))
}

class PollRec(val id: Long, val chatId: Long, val senderId: Long, val question: String, val options: List<String>, val ts: Long) {
    val votes = HashMap<Long, Int>()                // user id -> option index
}

class CallRec(val id: String, val callerId: Long, val calleeId: Long, val type: String) {
    var accepted = false
    fun peerOf(userId: Long) = if (userId == callerId) calleeId else callerId
}

/** One open socket: what is queued here is written to it, in order, by the socket's own coroutine. */
class Peer(val session: io.ktor.websocket.WebSocketSession) {
    val queue = Channel<String>(Channel.UNLIMITED)
}

class Store {
    val lock = Any()
    val users = LinkedHashMap<Long, UserRec>()
    val tokens = HashMap<String, Long>()
    val chats = LinkedHashMap<Long, ChatRec>()
    val msgs = TreeMap<Long, MsgRec>()
    val polls = LinkedHashMap<Long, PollRec>()
    val calls = HashMap<String, CallRec>()
    val sockets = HashMap<Long, MutableList<Peer>>()
    private var lastUser = 0L
    private var lastChat = 0L
    private var lastMsg = 0L
    private var lastPoll = 0L

    fun newUserId() = ++lastUser
    fun newChatId() = ++lastChat
    fun newMsgId() = ++lastMsg
    fun newPollId() = ++lastPoll

    /** Queues [event] for every open socket of [userId]; a user with none simply misses it. */
    fun send(userId: Long, event: JsonObject) {
        val text = event.toString()
        sockets[userId]?.forEach { it.queue.trySend(text) }
    }

    fun userByName(name: String) = users.values.firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
    fun nameOf(id: Long) = users[id]?.name ?: ""
    fun isOnline(id: Long) = sockets[id]?.isNotEmpty() == true
    /** Epoch ms; an online user is seen now. */
    fun lastSeen(id: Long) = if (isOnline(id)) now() else users[id]?.lastSeen ?: 0L
    fun chatMsgs(chatId: Long) = msgs.values.filter { it.chatId == chatId }
    /** Everyone who shares a chat with [userId], not the user. */
    fun mates(userId: Long) = chats.values.filter { userId in it.roles }.flatMap { it.roles.keys }.toSet() - userId
    fun partnerOf(chat: ChatRec, userId: Long) = if (chat.isDirect) chat.roles.keys.firstOrNull { it != userId } else null
    fun directChat(a: Long, b: Long) = chats.values.firstOrNull { it.isDirect && it.roles.keys == setOf(a, b) }

    fun userJson(u: UserRec) = buildJsonObject {
        put("id", u.id); put("username", u.name); put("last_seen", lastSeen(u.id)); put("created_at", u.createdAt)
    }

    fun onlineEvent(id: Long) = buildJsonObject {
        put("ev", "online"); put("user_id", id)
        put("status", if (isOnline(id)) "online" else "offline"); put("last_seen", lastSeen(id).toString())
    }

    /** A file message's text is empty; the chat list shows its file name instead. */
    fun preview(m: MsgRec) = m.text.ifEmpty { m.file?.name ?: "" }

    fun chatJson(c: ChatRec, viewer: Long) = buildJsonObject {
        val last = msgs.values.lastOrNull { it.chatId == c.id }
        val partner = partnerOf(c, viewer)
        put("id", c.id); put("name", c.name); put("type", c.type); put("pinned_msg_id", c.pinned)
        put("created_at", c.createdAt)
        put("display_name", if (partner != null) users[viewer]?.nicknames?.get(partner) ?: nameOf(partner) else c.name)
        put("partner_id", partner); put("partner_last_seen", partner?.let { lastSeen(it) })
        put("last_msg", last?.let { preview(it) }); put("last_msg_time", last?.let { hhmm(it.ts) })
        val read = c.lastRead[viewer] ?: 0L
        put("unread", chatMsgs(c.id).count { it.senderId != viewer && it.id > read })
    }

    fun reactionCounts(m: MsgRec) = buildJsonObject {
        m.reactions.values.groupingBy { it }.eachCount().forEach { (emoji, n) -> put(emoji, n) }
    }

    /** read: some member other than the sender has read up to this message. */
    fun msgJson(m: MsgRec, ev: String? = null) = buildJsonObject {
        if (ev != null) put("ev", ev)
        put("id", m.id); put("chat_id", m.chatId); put("sender_id", m.senderId); put("sender", nameOf(m.senderId))
        put("text", m.text); put("ts", m.ts); put("time", hhmm(m.ts)); put("date", ymd(m.ts))
        put("reply_to", m.replyTo); put("reply_sender", m.replySender); put("reply_text", m.replyText)
        put("forwarded_from", m.forwardedFrom); put("edited", m.edited); put("reactions", reactionCounts(m))
        put("file_name", m.file?.name); put("file_type", m.file?.type)
        put("has_audio", m.file != null && m.audio); put("has_video", m.file != null && m.video)
        put("has_file", m.file != null && !m.audio && !m.video); put("msg_id_for_file", m.file?.let { m.id })
        val chat = chats[m.chatId]
        put("read", chat != null && chat.lastRead.any { (uid, r) -> uid != m.senderId && r >= m.id })
    }

    fun pollVotes(p: PollRec) = p.options.indices.map { i -> p.votes.values.count { it == i } }

    /** idKey is "id" for the Poll list and "poll_id" for the `poll` event. */
    fun pollJson(p: PollRec, idKey: String = "id") = buildJsonObject {
        if (idKey == "poll_id") put("ev", "poll")
        put(idKey, p.id); put("chat_id", p.chatId); put("sender", nameOf(p.senderId)); put("question", p.question)
        putJsonArray("options") { p.options.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("votes") { pollVotes(p).forEach { add(JsonPrimitive(it)) } }
        put("ts", p.ts); put("time", hhmm(p.ts)); put("date", ymd(p.ts))
    }

    fun settingsOf(u: UserRec) = buildJsonObject {
        DEFAULT_SETTINGS.forEach { (k, v) -> put(k, u.settings[k] ?: v) }
    }

    fun contactsOf(u: UserRec) = buildJsonObject { u.nicknames.forEach { (id, nick) -> put(id.toString(), nick) } }
}

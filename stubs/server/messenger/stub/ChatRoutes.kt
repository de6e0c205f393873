// The stand-in messenger server used by tests and local runs: chats, messages (send, edit, delete,
// forward, react, read, pin, search), members and roles, and polls. Only members reach a chat.
package messenger.stub

import io.ktor.http.HttpMethod.Companion.Delete
import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Patch
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode.Companion.Forbidden
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

private val ASSIGNABLE_ROLES = setOf("admin", "moderator", "member")

/** Stores [m] and sends it as `msg` to every member, the sender too; replies with the message. */
fun Ctx.post(chat: ChatRec, m: MsgRec): JsonObject {
    store.msgs[m.id] = m
    emit(chat.roles.keys, store.msgJson(m, "msg"))
    return store.msgJson(m)
}

private fun Ctx.ownMsg(id: Long): MsgRec =
    visibleMsg(id).also { if (it.senderId != userId) fail("only the sender can change a message", Forbidden) }

private fun Ctx.managedChat(id: Long): ChatRec =
    memberChat(id).also { if (it.roles[userId] !in setOf("owner", "admin")) fail("only the owner or an admin can do this", Forbidden) }

private fun Ctx.targetMember(chat: ChatRec): Long =
    needLong("user_id").also { if (it !in chat.roles) fail("not a member of this chat", NotFound) }

private fun Ctx.limit() = (param("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)

fun StubServer.chatRoutes(r: Route) = with(r) {
    // Newest activity first: by last message id, then by chat id.
    api(Get, "/api/chats") {
        JsonArray(store.chats.values.filter { userId in it.roles }
            .sortedWith(compareByDescending<ChatRec> { c -> store.msgs.values.lastOrNull { it.chatId == c.id }?.id ?: 0L }.thenByDescending { it.id })
            .map { store.chatJson(it, userId) })
    }
    api(Post, "/api/chats") {
        val ids = (body["members"] as? JsonArray).orEmpty().map { (it as? JsonPrimitive)?.longOrNull ?: fail("members must be user ids") }
        ids.forEach { if (it !in store.users) fail("user $it not found", NotFound) }
        val others = ids.toSet() - userId
        val chat = when (val type = str("type") ?: "direct") {
            "direct" -> {
                val partner = others.singleOrNull() ?: fail("a direct chat needs exactly one other member")
                store.directChat(userId, partner)?.let { return@api buildJsonObject { put("id", it.id); put("existing", true) } }
                ChatRec(store.newChatId(), type, "", stamp(now())).apply { roles[userId] = "member"; roles[partner] = "member" }
            }
            "group", "channel" -> ChatRec(store.newChatId(), type, need("name"), stamp(now())).apply {
                roles[userId] = "owner"; others.forEach { roles[it] = "member" }
            }
            else -> fail("type must be direct or group")
        }
        store.chats[chat.id] = chat
        emit(chat.roles.keys, "new_chat") { put("id", chat.id); put("type", chat.type); put("name", chat.name) }
        buildJsonObject { put("id", chat.id) }
    }

    // Oldest first: the newest `limit` messages older than before_id.
    api(Get, "/api/chats/{id}/messages") {
        val chat = memberChat(pathId())
        val before = param("before_id")?.toLongOrNull()
        JsonArray(store.chatMsgs(chat.id).filter { before == null || it.id < before }.takeLast(limit()).map { store.msgJson(it) })
    }
    api(Post, "/api/chats/{id}/messages") {
        val chat = memberChat(pathId())
        val text = str("text")?.takeIf { it.isNotBlank() } ?: fail("text required")
        val reply = long("reply_to")?.let { id -> store.msgs[id]?.takeIf { it.chatId == chat.id } ?: fail("reply_to not found in this chat", NotFound) }
        post(chat, MsgRec(store.newMsgId(), chat.id, userId, text, now(),
            replyTo = reply?.id, replySender = reply?.let { store.nameOf(it.senderId) }, replyText = reply?.let { store.preview(it) }))
    }
    api(Patch, "/api/messages/{id}") {
        val m = ownMsg(pathId())
        m.text = str("text")?.takeIf { it.isNotBlank() } ?: fail("text required")
        m.edited = true
        emit(store.chats.getValue(m.chatId).roles.keys, "edit_msg") { put("id", m.id); put("chat_id", m.chatId); put("text", m.text) }
        store.msgJson(m)
    }
    api(Delete, "/api/messages/{id}") {
        val m = ownMsg(pathId())
        val chat = store.chats.getValue(m.chatId)
        store.msgs.remove(m.id)
        if (chat.pinned == m.id) chat.pinned = null
        emit(chat.roles.keys, "delete_msg") { put("id", m.id); put("chat_id", m.chatId) }
        ok { put("id", m.id) }
    }
    // forwarded_from is the original author: the source's own forwarded_from, else its sender.
    api(Post, "/api/messages/{id}/forward") {
        val src = visibleMsg(pathId())
        val target = memberChat(needLong("chat_id"))
        post(target, MsgRec(store.newMsgId(), target.id, userId, src.text, now(),
            forwardedFrom = src.forwardedFrom ?: src.senderId, file = src.file, audio = src.audio, video = src.video))
    }
    // One reaction per user: the same emoji again takes it back, another one replaces it.
    api(Post, "/api/messages/{id}/react") {
        val m = visibleMsg(pathId())
        val emoji = need("emoji")
        if (m.reactions[userId] == emoji) m.reactions.remove(userId) else m.reactions[userId] = emoji
        val counts = store.reactionCounts(m)
        emit(store.chats.getValue(m.chatId).roles.keys, "reaction") { put("msg_id", m.id); put("reactions", counts) }
        ok { put("msg_id", m.id); put("reactions", counts) }
    }
    // Marks the chat read up to its newest message; the others get `read` when that moved.
    api(Post, "/api/read") {
        val chat = memberChat(needLong("chat_id"))
        val newest = store.chatMsgs(chat.id).lastOrNull()?.id ?: 0L
        if (newest > (chat.lastRead[userId] ?: 0L)) {
            chat.lastRead[userId] = newest
            emit(chat.roles.keys - userId, "read") { put("chat_id", chat.id); put("reader_id", userId) }
        }
        ok { put("chat_id", chat.id); put("last_read", chat.lastRead[userId] ?: 0L) }
    }
    // msg_id 0 unpins.
    api(Post, "/api/chats/{id}/pin") {
        val chat = memberChat(pathId())
        val id = needLong("msg_id")
        val m = if (id == 0L) null else store.msgs[id]?.takeIf { it.chatId == chat.id } ?: fail("message not found in this chat", NotFound)
        chat.pinned = m?.id
        emit(chat.roles.keys, "pin") { put("chat_id", chat.id); put("msg_id", id); put("text", m?.let(store::preview) ?: "") }
        ok { put("msg_id", id) }
    }
    // The pinned message, or {} when none.
    api(Get, "/api/chats/{id}/pinned") {
        memberChat(pathId()).pinned?.let { store.msgs[it] }?.let { store.msgJson(it) } ?: JsonObject(emptyMap())
    }
    // Case-insensitive substring of the text or file name, oldest first.
    api(Get, "/api/chats/{id}/search") {
        val chat = memberChat(pathId())
        val q = param("q")?.trim().orEmpty()
        val found = if (q.isEmpty()) emptyList() else store.chatMsgs(chat.id)
            .filter { it.text.contains(q, ignoreCase = true) || it.file?.name?.contains(q, ignoreCase = true) == true }
        buildJsonObject { put("messages", JsonArray(found.map { store.msgJson(it) })) }
    }

    api(Get, "/api/chats/{id}/members") {
        JsonArray(memberChat(pathId()).roles.map { (id, role) ->
            buildJsonObject { put("user_id", id); put("username", store.nameOf(id)); put("role", role) }
        })
    }
    api(Put, "/api/role") {
        val chat = managedChat(needLong("chat_id"))
        val target = targetMember(chat)
        val role = need("role")
        if (role !in ASSIGNABLE_ROLES) fail("role must be admin, moderator or member")
        if (chat.roles[target] == "owner") fail("the owner's role cannot change", Forbidden)
        chat.roles[target] = role
        ok { put("user_id", target); put("role", role) }
    }
    api(Post, "/api/kick") {
        val chat = managedChat(needLong("chat_id"))
        val target = targetMember(chat)
        if (chat.roles[target] == "owner") fail("the owner cannot be kicked", Forbidden)
        chat.roles.remove(target)
        chat.lastRead.remove(target)
        ok { put("user_id", target) }
    }

    api(Get, "/api/polls") {
        val chat = memberChat(param("chat_id")?.toLongOrNull() ?: fail("chat_id required"))
        JsonArray(store.polls.values.filter { it.chatId == chat.id }.map { store.pollJson(it) })
    }
    api(Post, "/api/polls") {
        val chat = memberChat(needLong("chat_id"))
        val question = need("question")
        val options = (body["options"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content?.trim()?.takeIf(String::isNotEmpty) }
        if (options.size < 2) fail("a poll needs at least two options")
        val p = PollRec(store.newPollId(), chat.id, userId, question, options, now())
        store.polls[p.id] = p
        emit(chat.roles.keys, store.pollJson(p, "poll_id"))
        buildJsonObject { put("id", p.id) }
    }
    // One vote per user; voting again moves it.
    api(Post, "/api/polls/{id}/vote") {
        val p = store.polls[pathId()] ?: fail("poll not found", NotFound)
        val chat = memberChat(p.chatId)
        val idx = long("optionIdx")?.toInt() ?: fail("optionIdx required")
        if (idx !in p.options.indices) fail("optionIdx out of range")
        p.votes[userId] = idx
        val votes = JsonArray(store.pollVotes(p).map { JsonPrimitive(it) })
        emit(chat.roles.keys, "poll_update") { put("poll_id", p.id); put("votes", votes) }
        ok { put("poll_id", p.id); put("votes", votes) }
    }
}

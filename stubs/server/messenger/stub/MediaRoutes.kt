// The stand-in messenger server used by tests and local runs: uploads (kept in memory), the files
// and avatars served back, and a chat's gallery pages (media, files, links).
package messenger.stub

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpStatusCode.Companion.NotFound
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private val URL_PATTERN = Regex("""https?://[^\s<>"'`]+""")

/** http(s) links in a text, without trailing punctuation. */
fun linksIn(text: String) = URL_PATTERN.findAll(text).map { it.value.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '*', '_') }.toList()

private fun page(items: List<JsonObject>, next: Long?) = buildJsonObject {
    put("items", JsonArray(items)); put("next_cursor", next)
}

private fun flag(v: String?) = v == "1" || v.equals("true", ignoreCase = true)

fun StubServer.mediaRoutes(r: Route) = with(r) {
    /*
     * Raw body; query chat_id, file_name, file_type, is_audio, is_video (1/0). Posts a file message
     * (sent as `msg`) and replies with it. chat_id=0 with a file name starting "avatar" sets the
     * caller's avatar instead and posts nothing.
     */
    api(Post, "/api/upload-bin", raw = true) {
        val chatId = param("chat_id")?.toLongOrNull() ?: fail("chat_id required")
        val name = param("file_name")?.trim()?.takeIf { it.isNotEmpty() } ?: fail("file_name required")
        val type = param("file_type")?.trim()?.takeIf { it.isNotEmpty() } ?: "application/octet-stream"
        if (bytes.isEmpty()) fail("empty upload")
        val blob = FileBlob(name, type, bytes)
        if (chatId == 0L) {
            if (!name.startsWith("avatar")) fail("chat_id required")
            me.avatar = blob
            return@api ok { put("avatar", true); put("user_id", userId); put("size", bytes.size) }
        }
        val chat = memberChat(chatId)
        post(chat, MsgRec(store.newMsgId(), chat.id, userId, "", now(), file = blob,
            audio = flag(param("is_audio")), video = flag(param("is_video"))))
    }
    // The bytes of a file message, for members of its chat; the token may come as ?token=.
    api(Get, "/api/files/{id}", Auth.BEARER_OR_QUERY) {
        val m = visibleMsg(pathId())
        val f = m.file ?: fail("no file in this message", NotFound)
        Bytes(f.type, f.bytes, f.name)
    }
    api(Get, "/api/avatar/{id}", Auth.NONE) {
        val f = store.users[pathId()]?.avatar ?: fail("no avatar", NotFound)
        Bytes(f.type, f.bytes, f.name)
    }

    /*
     * type=media|files|links, newest first. `before` is a message id cursor; next_cursor is the last
     * item's msg_id while older items remain, else null. A page of links ends on a whole message, so it
     * may hold a few more than `limit`.
     */
    api(Get, "/api/chats/{id}/media") {
        val chat = memberChat(pathId())
        val limit = (param("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val before = param("before")?.toLongOrNull()
        val pool = store.chatMsgs(chat.id).asReversed().filter { before == null || it.id < before }
        when (val type = param("type") ?: "media") {
            "media", "files" -> {
                val all = pool.filter { it.file != null && it.isMedia == (type == "media") }
                val items = all.take(limit)
                page(items.map { m ->
                    buildJsonObject {
                        put("msg_id", m.id); put("file_name", m.file!!.name); put("file_type", m.file.type); put("created_at", m.ts)
                    }
                }, if (all.size > limit) items.last().id else null)
            }
            "links" -> {
                val items = ArrayList<JsonObject>()
                var last: Long? = null
                var more = false
                for (m in pool) {
                    val urls = linksIn(m.text)
                    if (urls.isEmpty()) continue
                    if (items.size >= limit) { more = true; break }
                    urls.forEach { url -> items += buildJsonObject { put("url", url); put("msg_id", m.id); put("created_at", m.ts) } }
                    last = m.id
                }
                page(items, if (more) last else null)
            }
            else -> fail("type must be media, files or links")
        }
    }
}

// The stand-in messenger server used by tests and local runs: a Ktor (CIO) server holding all its
// state in memory. It answers the endpoints the app's MessengerApi calls and the socket at /ws.
// Every reply is JSON (errors are {"error": "..."}), except served files and avatars.
package messenger.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receive
import io.ktor.server.request.receiveText
import io.ktor.server.response.header
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class ApiError(val status: HttpStatusCode, message: String) : Exception(message)

fun fail(message: String, status: HttpStatusCode = HttpStatusCode.BadRequest): Nothing = throw ApiError(status, message)

/** Bytes served as they are (files, avatars) instead of JSON. */
class Bytes(val type: String, val data: ByteArray, val name: String)

enum class Auth { NONE, BEARER, BEARER_OR_QUERY }

/** One request, handled under the store's lock. Events queued with [emit] go out only if the handler succeeds. */
class Ctx(val store: Store, val call: ApplicationCall, val body: JsonObject, val bytes: ByteArray, val userId: Long) {
    val events = ArrayList<Pair<Long, JsonObject>>()
    val me: UserRec get() = store.users[userId] ?: fail("unauthorized", HttpStatusCode.Unauthorized)

    fun param(name: String): String? = call.parameters[name] ?: call.request.queryParameters[name]
    fun pathId(name: String = "id"): Long = param(name)?.toLongOrNull() ?: fail("bad $name")
    private fun prim(key: String) = (body[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }
    fun str(key: String): String? = prim(key)?.content
    fun long(key: String): Long? = prim(key)?.longOrNull
    fun bool(key: String): Boolean? = prim(key)?.let { it.booleanOrNull ?: it.longOrNull?.let { n -> n != 0L } }
    fun need(key: String): String = str(key)?.trim()?.takeIf { it.isNotEmpty() } ?: fail("$key required")
    fun needLong(key: String): Long = long(key) ?: fail("$key required")

    fun emit(to: Iterable<Long>, event: JsonObject) { to.forEach { events += it to event } }
    fun emit(to: Iterable<Long>, ev: String, fields: JsonObjectBuilder.() -> Unit) =
        emit(to, buildJsonObject { put("ev", ev); fields() })

    /** The chat, if the caller is a member: 404 for an unknown chat, 403 for a non-member. */
    fun memberChat(id: Long): ChatRec {
        val chat = store.chats[id] ?: fail("chat not found", HttpStatusCode.NotFound)
        if (userId !in chat.roles) fail("not a member of this chat", HttpStatusCode.Forbidden)
        return chat
    }

    /** The message, if the caller is a member of its chat. */
    fun visibleMsg(id: Long): MsgRec {
        val m = store.msgs[id] ?: fail("message not found", HttpStatusCode.NotFound)
        memberChat(m.chatId)
        return m
    }

    fun ok(fields: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject { put("ok", true); fields() }
}

class StubServer(private val requestedPort: Int = 0) {
    internal val store = Store()
    private var server: EmbeddedServer<*, *>? = null
    var port: Int = requestedPort
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"
    val wsUrl: String get() = "ws://127.0.0.1:$port/ws"
    private val json = Json { ignoreUnknownKeys = true }

    /** Starts without blocking; [port] is the bound port afterwards (a free one when 0 was asked). */
    fun start(): StubServer {
        val s = embeddedServer(CIO, port = requestedPort, host = "127.0.0.1") {
            install(WebSockets)
            routing {
                accountRoutes(this)
                chatRoutes(this)
                mediaRoutes(this)
                socket()
                route("{...}") { handle { call.respondText(errorJson("no such endpoint"), ContentType.Application.Json, HttpStatusCode.NotFound) } }
            }
        }
        s.start(wait = false)
        server = s
        port = runBlocking { s.engine.resolvedConnectors().first().port }
        return this
    }

    fun stop() {
        server?.stop(100, 1000)
        server = null
    }

    /** Closes every socket of [userId], as a dropped connection or a server restart would. */
    fun dropSockets(userId: Long) = runBlocking {
        synchronized(store.lock) { store.sockets[userId]?.toList().orEmpty() }
            .forEach { it.session.close(CloseReason(CloseReason.Codes.GOING_AWAY, "dropped")) }
    }

    private fun errorJson(message: String) = buildJsonObject { put("error", message) }.toString()

    /** Registers one endpoint: reads the body, checks the token, runs [handler] under the lock, then sends its events. */
    internal fun Route.api(method: HttpMethod, path: String, auth: Auth = Auth.BEARER, raw: Boolean = false, handler: Ctx.() -> Any) {
        route(path, method) {
            handle {
                try {
                    val bytes = if (raw) call.receive<ByteArray>() else ByteArray(0)
                    val body = if (raw || method == HttpMethod.Get || method == HttpMethod.Delete) JsonObject(emptyMap())
                    else call.receiveText().let { text ->
                        if (text.isBlank()) JsonObject(emptyMap())
                        else runCatching { json.parseToJsonElement(text) as JsonObject }.getOrElse { fail("body must be a JSON object") }
                    }
                    val header = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer")?.trim()
                    val token = if (auth == Auth.BEARER_OR_QUERY) header ?: call.request.queryParameters["token"] else header
                    val result = synchronized(store.lock) {
                        val uid = if (auth == Auth.NONE) 0L
                        else store.tokens[token]?.takeIf { it in store.users } ?: fail("unauthorized", HttpStatusCode.Unauthorized)
                        store.users[uid]?.lastSeen = now()
                        val ctx = Ctx(store, call, body, bytes, uid)
                        ctx.handler().also { ctx.events.forEach { (to, ev) -> store.send(to, ev) } }
                    }
                    when (result) {
                        is Bytes -> {
                            call.response.header(HttpHeaders.ContentDisposition, "inline; filename=\"${result.name.replace("\"", "")}\"")
                            val type = runCatching { ContentType.parse(result.type) }.getOrDefault(ContentType.Application.OctetStream)
                            call.respondBytes(result.data, type)
                        }
                        else -> call.respondText(result.toString(), ContentType.Application.Json)
                    }
                } catch (e: ApiError) {
                    call.respondText(errorJson(e.message ?: "error"), ContentType.Application.Json, e.status)
                } catch (e: Exception) {
                    call.respondText(errorJson(e.toString()), ContentType.Application.Json, HttpStatusCode.InternalServerError)
                }
            }
        }
    }

    /**
     * /ws?token=: "ping" gets "pong"; {"type":"typing","chat_id"} goes to the chat's other members;
     * {"type":"subscribe_presence","user_ids":[...]} gets one `online` event per listed user. The first
     * socket of a user and the close of its last one send `online` to everyone sharing a chat with them.
     */
    private fun Route.socket() = webSocket("/ws") {
        val uid = synchronized(store.lock) { store.tokens[call.request.queryParameters["token"]]?.takeIf { it in store.users } }
        if (uid == null) {
            close(CloseReason(CloseReason.Codes.VIOLATED_POLICY, "unauthorized"))
            return@webSocket
        }
        val peer = Peer(this)
        // The only writer of this socket: frames leave in the order they were queued, outside the lock.
        val pump = launch { for (text in peer.queue) outgoing.send(Frame.Text(text)) }
        synchronized(store.lock) {
            val list = store.sockets.getOrPut(uid) { mutableListOf() }
            list += peer
            if (list.size == 1) store.mates(uid).forEach { store.send(it, store.onlineEvent(uid)) }
        }
        try {
            for (frame in incoming) {
                if (frame !is Frame.Text) continue
                val text = frame.readText().trim()
                val msg = if (text == "ping") null else runCatching { json.parseToJsonElement(text) as JsonObject }.getOrNull()
                synchronized(store.lock) {
                    if (text == "ping") peer.queue.trySend("pong") else if (msg != null) socketMessage(uid, peer, msg)
                }
            }
        } finally {
            synchronized(store.lock) {
                val list = store.sockets[uid]
                list?.remove(peer)
                if (list.isNullOrEmpty()) {
                    store.sockets.remove(uid)
                    store.users[uid]?.lastSeen = now()
                    store.mates(uid).forEach { store.send(it, store.onlineEvent(uid)) }
                }
            }
            peer.queue.close()
            pump.cancel()
        }
    }

    private fun socketMessage(uid: Long, peer: Peer, msg: JsonObject) {
        when ((msg["type"] as? JsonPrimitive)?.content) {
            "typing" -> {
                val chat = (msg["chat_id"] as? JsonPrimitive)?.longOrNull?.let { store.chats[it] }
                if (chat != null && uid in chat.roles) (chat.roles.keys - uid).forEach {
                    store.send(it, buildJsonObject { put("ev", "typing"); put("chat_id", chat.id); put("user_id", uid) })
                }
            }
            "subscribe_presence" -> (msg["user_ids"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.longOrNull }.filter { it in store.users }
                .forEach { peer.queue.trySend(store.onlineEvent(it).toString()) }
        }
    }
}

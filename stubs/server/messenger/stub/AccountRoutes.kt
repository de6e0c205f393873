// The stand-in messenger server used by tests and local runs: accounts, users, settings, contacts,
// push subscriptions, the app version, translation, TURN credentials and call signalling.
package messenger.stub

import io.ktor.http.HttpMethod.Companion.Get
import io.ktor.http.HttpMethod.Companion.Post
import io.ktor.http.HttpMethod.Companion.Put
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

private val random = SecureRandom()

/** A new token for [u]: {token, id, user_id, username}. */
private fun Ctx.session(u: UserRec) = buildJsonObject {
    val token = ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    store.tokens[token] = u.id
    put("token", token); put("id", u.id); put("user_id", u.id); put("username", u.name)
}

private fun hash(u: Long, password: String) = sha256("$u:$password")

private fun Ctx.credentials(): Pair<String, String> {
    val name = str("username")?.trim().orEmpty()
    val password = str("password").orEmpty()
    if (name.isEmpty() || password.isEmpty()) fail("username and password required")
    return name to password
}

/** A call the caller takes part in: 404 for an unknown one, 403 for an outsider. */
private fun Ctx.ownCall(): CallRec {
    val c = store.calls[need("call_id")] ?: fail("call not found", HttpStatusCode.NotFound)
    if (userId != c.callerId && userId != c.calleeId) fail("not your call", HttpStatusCode.Forbidden)
    return c
}

fun StubServer.accountRoutes(r: Route) = with(r) {
    api(Post, "/api/register", Auth.NONE) {
        val (name, password) = credentials()
        if (store.userByName(name) != null) fail("username taken", HttpStatusCode.Conflict)
        val id = store.newUserId()
        val u = UserRec(id, name, hash(id, password), stamp(now()))
        store.users[id] = u
        session(u)
    }
    api(Post, "/api/login", Auth.NONE) {
        val (name, password) = credentials()
        val u = store.userByName(name)?.takeIf { it.passHash == hash(it.id, password) }
            ?: fail("wrong username or password", HttpStatusCode.Unauthorized)
        session(u)
    }
    api(Get, "/api/me") { store.userJson(me) }
    api(Get, "/api/users") {
        val q = param("q")?.trim().orEmpty()
        JsonArray(store.users.values.filter { it.id != userId && it.name.contains(q, ignoreCase = true) }
            .sortedBy { it.name.lowercase() }.take(50).map { store.userJson(it) })
    }
    api(Post, "/api/verify-partner") {
        val (name, password) = credentials()
        val u = store.userByName(name)?.takeIf { it.passHash == hash(it.id, password) }
            ?: fail("wrong username or password", HttpStatusCode.Forbidden)
        ok { put("user_id", u.id) }
    }

    // Settings: the stored keys over the defaults. PUT's body is the whole settings: a known key
    // missing from it takes its default (the client leaves defaults out), a given one its default's kind.
    api(Get, "/api/settings") { store.settingsOf(me) }
    api(Put, "/api/settings") {
        val merged = buildJsonObject {
            DEFAULT_SETTINGS.forEach { (k, d) ->
                val v = body[k] as? JsonPrimitive
                val default = d as JsonPrimitive
                when {
                    v == null -> put(k, default)
                    default.isString && v.isString -> put(k, v)
                    !default.isString && v.booleanOrNull != null -> put(k, v.boolean)
                    else -> fail("bad value for $k")
                }
            }
        }
        me.settings = merged
        ok()
    }
    api(Get, "/api/contacts") { store.contactsOf(me) }
    api(Put, "/api/contacts/{id}") {
        val id = pathId()
        if (id !in store.users) fail("user not found", HttpStatusCode.NotFound)
        val nick = str("nickname")?.trim().orEmpty()
        if (nick.isEmpty()) me.nicknames.remove(id) else me.nicknames[id] = nick
        ok()
    }
    api(Post, "/api/push-subscribe") { me.pushSubscriptions += need("subscription"); ok() }
    api(Get, "/api/app-version", Auth.NONE) {
        buildJsonObject { put("version", Integer.getInteger("messenger.app.version", 1)) }
    }
    api(Post, "/api/translate") {
        buildJsonObject { put("translatedText", Translate.translate(str("text").orEmpty(), str("target") ?: "en", str("source") ?: "auto")) }
    }

    // TURN: REST-style credentials, username "<expiry>:<userId>", credential base64(HMAC-SHA1(secret, username)).
    api(Get, "/api/turn-credentials") {
        val secret = System.getProperty("messenger.turn.secret") ?: "stand-in-turn-secret"
        val username = "${now() / 1000 + 86_400}:$userId"
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
        buildJsonObject {
            put("username", username)
            put("credential", Base64.getEncoder().encodeToString(mac.doFinal(username.toByteArray())))
            putJsonArray("urls") { add(JsonPrimitive(System.getProperty("messenger.turn.url") ?: "turn:127.0.0.1:3478")) }
            put("ttl", 86_400)
        }
    }

    // Calls: between two users; every event goes to the other party only.
    api(Post, "/api/call") {
        val to = needLong("to_user_id")
        if (to !in store.users) fail("user not found", HttpStatusCode.NotFound)
        if (to == userId) fail("cannot call yourself")
        val type = str("type") ?: "audio"
        if (type != "audio" && type != "video") fail("type must be audio or video")
        val c = CallRec(UUID.randomUUID().toString(), userId, to, type)
        store.calls[c.id] = c
        emit(listOf(to), "incoming_call") { put("call_id", c.id); put("caller_id", userId); put("caller_name", me.name); put("type", type) }
        buildJsonObject { put("call_id", c.id) }
    }
    api(Post, "/api/call/answer") {
        val c = ownCall()
        if (userId != c.calleeId) fail("only the callee answers", HttpStatusCode.Forbidden)
        if (c.accepted) fail("call already answered", HttpStatusCode.Conflict)
        if (bool("accept") ?: fail("accept required")) {
            c.accepted = true
            emit(listOf(c.callerId), "call_accepted") { put("call_id", c.id) }
        } else {
            store.calls.remove(c.id)
            emit(listOf(c.callerId), "call_ended") { put("call_id", c.id); put("reason", "declined") }
        }
        ok()
    }
    api(Post, "/api/call/signal") {
        val c = ownCall()
        val type = need("signal_type")
        val peer = c.peerOf(userId)
        emit(listOf(peer), "call_signal") { put("call_id", c.id); put("signal_type", type); body["data"]?.let { put("data", it) } }
        // The relayed hangup signal is the peer's end of call (CallSignalCollector logs it).
        if (type == "hangup") store.calls.remove(c.id)
        ok()
    }
}

/*
 * Calls a messenger server's JSON endpoints through a shared HTTP client. Login and register post
 * the credentials as a JSON string and pass the reply to one shared parser that builds an
 * AuthResponse. The user calls add a bearer header through auth() and decode the reply body
 * directly. If config.token holds null, auth() adds no header.
 */
package com.selvevik.shared.api
import com.selvevik.shared.model.AuthResponse
import com.selvevik.shared.model.LinksPage
import com.selvevik.shared.model.MediaPage
import com.selvevik.shared.model.MediaTab
import com.selvevik.shared.model.Message
import com.selvevik.shared.model.Poll
import com.selvevik.shared.model.TurnCredentials
import com.selvevik.shared.model.User
import com.selvevik.shared.model.UserSettings
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig
) {
    /**
     * ignoreUnknownKeys lets replies carry fields that the target type lacks without failing the
     * decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private fun HttpRequestBuilder.auth() {
        // The token is read on every request rather than captured once, so a new value applies to
        // later calls.
        config.token.value?.let { token ->
            header("Authorization", "Bearer $token")
        }
    }

    // --- Auth ---

    suspend fun login(username: String, password: String): AuthResponse {
        val resp = client.post("${config.baseUrl}/api/login") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("username", username)
                put("password", password)
            }.toString())
        }
        return parseAuthResponse(resp.bodyAsText())
    }

    suspend fun register(username: String, password: String): AuthResponse {
        val resp = client.post("${config.baseUrl}/api/register") {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("username", username)
                put("password", password)
            }.toString())
        }
        return parseAuthResponse(resp.bodyAsText())
    }

    private fun parseAuthResponse(body: String): AuthResponse {
        val obj = json.decodeFromString<JsonObject>(body)
        // An error key throws even when a token is also present, so it takes precedence.
        val error = obj["error"]?.jsonPrimitive?.contentOrNull
        if (error != null) throw Exception(error)
        val token = obj["token"]?.jsonPrimitive?.content ?: throw Exception("No token")
        // The server may send the user id as either "id" or "user_id"
        val userId = obj["id"]?.jsonPrimitive?.long ?: obj["user_id"]?.jsonPrimitive?.long ?: 0L
        val username = obj["username"]?.jsonPrimitive?.content ?: ""
        return AuthResponse(token, userId, username)
    }

    // --- Users ---

    suspend fun getMe(): JsonObject {
        val resp = client.get("${config.baseUrl}/api/me") { auth() }
        // The status code is never checked, so an error page reaches the decoder as-is.
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun searchUsers(query: String): List<User> {
        val resp = client.get("${config.baseUrl}/api/users") {
            auth()
            // Ktor URL-encodes the query text as the q parameter.
            parameter("q", query)
        }
        return json.decodeFromString(resp.bodyAsText())
    }

    /*
     * Wraps the chat server's HTTP endpoints for listing and creating chats, checking a partner's
     * credentials and paging through a chat's messages. Every request is built from config.baseUrl and
     * passed through auth() before it is sent. The response body is read as text and decoded with
     * the injected Json instance. Writes send a JSON object already turned into a string, with an
     * explicit JSON content type. Results stay untyped JsonObject values, except messages, which
     * decode to Message.
     */

    suspend fun getChats(): List<JsonObject> {
        // The status code is not read, so whatever body comes back must parse as a JSON array of
        // objects or decodeFromString throws.
        return client.get("${config.baseUrl}/api/chats") { auth() }
            .bodyAsText().let { json.decodeFromString<List<JsonObject>>(it) }
    }

    suspend fun createChat(type: String, name: String, memberIds: List<Long>): JsonObject {
        val body = buildJsonObject {
            put("type", type)
            put("name", name)
            // Ids become a JSON array of numbers, so listOf(3, 7) sends "members":[3,7] and an
            // empty list sends [].
            put("members", JsonArray(memberIds.map { JsonPrimitive(it) }))
        }.toString()
        return client.post("${config.baseUrl}/api/chats") {
            auth()
            // The body is a pre-serialized String, so the content type must be set by hand for the
            // server to read it as JSON.
            contentType(ContentType.Application.Json)
            setBody(body)
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    suspend fun verifyPartner(username: String, password: String): JsonObject {
        val body = buildJsonObject {
            put("username", username)
            put("password", password)
        }.toString()
        return client.post("${config.baseUrl}/api/verify-partner") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    suspend fun getMessages(chatId: Long, beforeId: Long? = null, limit: Int = 50): List<Message> {
        return client.get("${config.baseUrl}/api/chats/$chatId/messages") {
            auth()
            // A null beforeId sends no before_id parameter, while limit is always sent;
            // getMessages(9) requests /api/chats/9/messages?limit=50.
            if (beforeId != null) parameter("before_id", beforeId)
            parameter("limit", limit)
        }.bodyAsText().let { json.decodeFromString<List<Message>>(it) }
    }

    /*
     * Wraps four message calls of a chat HTTP API on a shared client, config and Json, keeping no
     * state between calls. Each method optionally builds a JSON body, sends it to a path under baseUrl
     * with auth() applied inside the request builder, then parses the whole reply into a JsonObject
     * for the caller.
     */
    // Message endpoints (send, edit, delete, forward).
    // Each call builds an authorised HTTP request, runs it and decodes the JSON reply.
    suspend fun sendMessage(chatId: Long, text: String, replyTo: Long?): JsonObject {
        val body = buildJsonObject {
            put("text", text)
            // reply_to is left out when null, so sendMessage(5, "hi", null) posts {"text":"hi"} to
            // baseUrl/api/chats/5/messages.
            if (replyTo != null) put("reply_to", replyTo)
        }
        val httpResponse = client.post("${config.baseUrl}/api/chats/$chatId/messages") {
            auth()
            contentType(ContentType.Application.Json)
            // toString() turns the object into compact JSON text, which matches the JSON content
            // type set above.
            setBody(body.toString())
        }
        // The reply is read whatever the status code, and decoding throws if the text is not a
        // single JSON object.
        val response = httpResponse.bodyAsText()
        return json.decodeFromString<JsonObject>(response)
    }

    suspend fun editMessage(msgId: Long, text: String): JsonObject {
        val body = buildJsonObject {
            put("text", text)
        }
        val httpResponse = client.patch("${config.baseUrl}/api/messages/$msgId") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val response = httpResponse.bodyAsText()
        return json.decodeFromString<JsonObject>(response)
    }

    suspend fun deleteMessage(msgId: Long): JsonObject {
        // Deletion sends no body, so no content type is set.
        val httpResponse = client.delete("${config.baseUrl}/api/messages/$msgId") {
            auth()
        }
        val response = httpResponse.bodyAsText()
        return json.decodeFromString<JsonObject>(response)
    }

    suspend fun forwardMessage(msgId: Long, chatId: Long): JsonObject {
        val body = buildJsonObject {
            // The message id goes in the path and the target chat in the body.
            put("chat_id", chatId)
        }
        val httpResponse = client.post("${config.baseUrl}/api/messages/$msgId/forward") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body.toString())
        }
        val response = httpResponse.bodyAsText()
        return json.decodeFromString<JsonObject>(response)
    }

    /*
     * Wraps the messenger backend's reaction, translation and chat media/links endpoints as suspend
     * calls over one shared Ktor HttpClient. Each method builds its URL from config.baseUrl, calls
     * auth() inside the request builder, reads the whole response body as text, and then decodes it
     * with the injected Json. No state is kept between calls. A malformed response makes
     * decodeFromString throw to the caller.
     */
    // ── Reactions ───────────────────────────────────────────────────────────

    /**
     * Posts [emoji] as a reaction on [msgId] and returns the server's JSON response.
     */
    suspend fun addReaction(msgId: Long, emoji: String): JsonObject {
        return client.post {
            url("${config.baseUrl}/api/messages/$msgId/react")
            auth()
            contentType(ContentType.Application.Json)
            // The body is serialized to a plain string, so the JSON content type has to be set
            // explicitly on the line above. For example, emoji "👍" is sent as {"emoji":"👍"}.
            setBody(buildJsonObject { put("emoji", emoji) }.toString())
        }.bodyAsText().let { json.decodeFromString(JsonObject.serializer(), it) }
    }

    // ── Translation ─────────────────────────────────────────────────────────

    /**
     * Translates [text] from [source] (default "auto") into [target].
     * Returns the `translatedText` field of the response, or an empty string when it is absent.
     */
    suspend fun translate(text: String, target: String, source: String = "auto"): String {
        val responseText = client.post {
            url("${config.baseUrl}/api/translate")
            auth()
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("text", text)
                put("target", target)
                put("source", source)
            }.toString())
        }.bodyAsText()
        val obj = json.decodeFromString(JsonObject.serializer(), responseText)
        // A missing key yields an empty string. A non-primitive value makes jsonPrimitive throw.
        return obj["translatedText"]?.jsonPrimitive?.content ?: ""
    }

    // ── Chat Media / Links ──────────────────────────────────────────────────

    suspend fun getChatMedia(chatId: Long, tab: MediaTab, before: Long? = null, limit: Int = 50): MediaPage {
        // The when is exhaustive over MediaTab, so adding a tab value will not compile until it is
        // mapped to a query string here.
        val typeParam = when (tab) {
            MediaTab.MEDIA -> "media"
            MediaTab.FILES -> "files"
            MediaTab.LINKS -> "links"
        }
        val responseText: String = client.get {
            url("${config.baseUrl}/api/chats/$chatId/media")
            auth()
            parameter("type", typeParam)
            parameter("limit", limit)
            // before is sent only when non-null. With the defaults and tab MEDIA, the query is
            // just ?type=media&limit=50.
            before?.let { parameter("before", it) }
        }.bodyAsText()
        return json.decodeFromString(MediaPage.serializer(), responseText)
    }

    /**
     * Hits the same endpoint as getChatMedia with the type fixed to "links", but decodes the
     * response into LinksPage instead of MediaPage.
     */
    suspend fun getChatLinks(chatId: Long, before: Long? = null, limit: Int = 50): LinksPage {
        val responseText: String = client.get {
            url("${config.baseUrl}/api/chats/$chatId/media")
            auth()
            parameter("type", "links")
            parameter("limit", limit)
            before?.let { parameter("before", it) }
        }.bodyAsText()
        return json.decodeFromString(LinksPage.serializer(), responseText)
    }

    /*
     * Wraps the chat HTTP endpoints. Each suspend method builds a URL from the configured base URL and
     * chat id, calls auth() on the request, reads the body as text and decodes it with the injected
     * Json. Member and pin results stay raw JSON objects, while search results become Message values.
     */
    suspend fun getMembers(chatId: Long): List<JsonObject> {
        val resp = client.get("${config.baseUrl}/api/chats/$chatId/members") {
            auth()
        }
        // Decoding throws if the body is not a JSON array of objects, such as an error object.
        return json.decodeFromString<List<JsonObject>>(resp.bodyAsText())
    }

    suspend fun pinMessage(chatId: Long, msgId: Long): JsonObject {
        val resp = client.post("${config.baseUrl}/api/chats/$chatId/pin") {
            auth()
            contentType(ContentType.Application.Json)
            // The body is serialized by hand, e.g. {"msg_id":42} for msgId 42.
            setBody(buildJsonObject {
                put("msg_id", msgId)
            }.toString())
        }
        return json.decodeFromString<JsonObject>(resp.bodyAsText())
    }

    suspend fun getPinnedMessage(chatId: Long): JsonObject {
        val resp = client.get("${config.baseUrl}/api/chats/$chatId/pinned") {
            auth()
        }
        return json.decodeFromString<JsonObject>(resp.bodyAsText())
    }

    suspend fun searchMessages(chatId: Long, query: String): List<Message> {
        // Encoding stops characters such as & or spaces from breaking the q parameter.
        val encoded = query.encodeURLQueryComponent()
        val resp = client.get("${config.baseUrl}/api/chats/$chatId/search?q=$encoded") {
            auth()
        }
        // A missing or non-array "messages" field yields an empty result
        val arr = json.decodeFromString<JsonObject>(resp.bodyAsText())["messages"] as? JsonArray
            ?: return emptyList()
        // Any element that fails Message's serializer makes the whole call throw.
        return arr.map { json.decodeFromJsonElement(Message.serializer(), it) }
    }

    /*
     * Wraps four backend endpoints in suspend functions that share one injected client, base URL and
     * Json instance. Every call hands its request builder to auth before setting parameters or a body,
     * then reads the reply as text and decodes it. No state is kept between calls, so they can run in
     * any order.
     */
    // Poll and read-receipt calls: each builds the request, sends it and decodes the JSON reply.
    /**
     * The reply is returned as a raw JsonObject, and decodeFromString throws if the server answers
     * with anything other than a JSON object.
     */
    suspend fun markRead(chatId: Long): JsonObject {
        return client.post("${config.baseUrl}/api/read") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("chat_id", chatId) }.toString())
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    /**
     * chat_id travels in the query string instead of a body, and the reply must be a JSON array
     * whose elements all decode as Poll.
     */
    suspend fun getPolls(chatId: Long): List<Poll> {
        return client.get("${config.baseUrl}/api/polls") {
            auth()
            parameter("chat_id", chatId)
        }.bodyAsText().let { json.decodeFromString(ListSerializer(Poll.serializer()), it) }
    }

    suspend fun createPoll(chatId: Long, question: String, options: List<String>): JsonObject {
        return client.post("${config.baseUrl}/api/polls") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("chat_id", chatId)
                put("question", question)
                // Each option string becomes a JSON string element in list order, so ["Yes","No"]
                // is sent as "options":["Yes","No"].
                put("options", JsonArray(options.map { JsonPrimitive(it) }))
            }.toString())
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    suspend fun votePoll(pollId: Long, optionIdx: Int): JsonObject {
        // pollId goes into the path, so the body carries only the index, for example
        // {"optionIdx":1}.
        return client.post("${config.baseUrl}/api/polls/$pollId/vote") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("optionIdx", optionIdx) }.toString())
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    /*
     * Wraps the server's call endpoints: each suspend method serializes a small JSON body, posts it to
     * a path under config.baseUrl with auth applied to the request, and decodes the whole response
     * text into a JsonObject, while the TURN fetch is a GET with no body decoded into TurnCredentials.
     * The class keeps no state beyond the injected client, config and json.
     */
    // HTTP calls that start a call, answer it, send call signals and fetch TURN credentials.
    suspend fun startCall(toUserId: Long, type: String): JsonObject {
        // The body is built as a string before the request, so setBody sends plain text labelled
        // as JSON by the content type set below.
        val bodyStr = buildJsonObject { put("to_user_id", toUserId); put("type", type) }.toString()
        val resp = client.post("${config.baseUrl}/api/call") {
            auth(); contentType(ContentType.Application.Json); setBody(bodyStr)
        }
        // Decoding throws if the response text is not a JSON object.
        return json.decodeFromString(JsonObject.serializer(), resp.bodyAsText())
    }

    suspend fun answerCall(callId: String, accept: Boolean): JsonObject {
        val bodyStr = buildJsonObject { put("call_id", callId); put("accept", accept) }.toString()
        val resp = client.post("${config.baseUrl}/api/call/answer") {
            auth(); contentType(ContentType.Application.Json); setBody(bodyStr)
        }
        return json.decodeFromString(JsonObject.serializer(), resp.bodyAsText())
    }

    suspend fun sendCallSignal(callId: String, signalType: String, data: JsonElement? = null): JsonObject {
        val bodyStr = buildJsonObject {
            put("call_id", callId); put("signal_type", signalType)
            // When data is null the key is left out entirely rather than sent as JSON null.
            if (data != null) put("data", data)
        }.toString()
        val resp = client.post("${config.baseUrl}/api/call/signal") {
            auth(); contentType(ContentType.Application.Json); setBody(bodyStr)
        }
        return json.decodeFromString(JsonObject.serializer(), resp.bodyAsText())
    }

    // --- ICE / TURN ---

    suspend fun getTurnCredentials(): TurnCredentials {
        val resp = client.get("${config.baseUrl}/api/turn-credentials") { auth() }
        // Throws if the response does not match the TurnCredentials shape.
        return json.decodeFromString(TurnCredentials.serializer(), resp.bodyAsText())
    }

    /*
     * Reads and writes the user's settings and contact nicknames over HTTP under config.baseUrl. Every
     * request passes its builder to auth first, and every response body is read as text and decoded
     * with the injected Json.
     */
    suspend fun getSettings(): UserSettings {
        val resp = client.get("${config.baseUrl}/api/settings") { auth() }
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun updateSettings(settings: UserSettings): JsonObject {
        val resp = client.put("${config.baseUrl}/api/settings") {
            auth()
            contentType(ContentType.Application.Json)
            // Encoding to a String with the explicit serializer means the injected Json's settings
            // shape the request body.
            setBody(json.encodeToString(UserSettings.serializer(), settings))
        }
        return json.decodeFromString(resp.bodyAsText())
    }

    // Map of contact nicknames
    suspend fun getContacts(): Map<String, String> {
        val resp = client.get("${config.baseUrl}/api/contacts") { auth() }
        // The body must be a flat JSON object of string values, e.g. {"42":"Mom"} gives "42" to
        // "Mom".
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun setContactNickname(contactId: Long, nickname: String): JsonObject {
        val resp = client.put("${config.baseUrl}/api/contacts/$contactId") {
            auth()
            contentType(ContentType.Application.Json)
            // buildJsonObject escapes the nickname, so quotes in it still yield valid JSON.
            setBody(buildJsonObject { put("nickname", nickname) }.toString())
        }
        return json.decodeFromString(resp.bodyAsText())
    }

    /*
     * Wraps a messenger server's HTTP endpoints as suspend calls that share one HttpClient, one base
     * URL from ApiConfig and one Json instance. Every write follows the same path: build a JsonObject,
     * turn it into text, send it with a JSON content type and auth(), then decode the reply text back
     * into a JsonObject. The one read, getAppVersion, pulls a single integer from its reply.
     */
    suspend fun setRole(
        chatId: Long, userId: Long, role: String
    ): JsonObject {
        // Ids go in as JSON numbers and the role as a JSON string; the object is sent as
        // already-serialized text.
        val body = buildJsonObject {
            put("chat_id", chatId)
            put("user_id", userId)
            put("role", role)
        }.toString()
        val response = client.put("${config.baseUrl}/api/role") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        // The reply is parsed as text no matter the HTTP status, so a body that is not a JSON
        // object makes decodeFromString throw.
        return json.decodeFromString(
            JsonObject.serializer(), response.bodyAsText()
        )
    }

    suspend fun kick(
        chatId: Long, userId: Long
    ): JsonObject {
        val body = buildJsonObject {
            put("chat_id", chatId)
            put("user_id", userId)
        }.toString()
        val response = client.post("${config.baseUrl}/api/kick") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return json.decodeFromString(
            JsonObject.serializer(), response.bodyAsText()
        )
    }

    suspend fun subscribePush(subscription: String): JsonObject {
        val body = buildJsonObject {
            put("subscription", subscription)
        }.toString()
        val response = client.post("${config.baseUrl}/api/push-subscribe") {
            auth()
            contentType(ContentType.Application.Json)
            setBody(body)
        }
        return json.decodeFromString(
            JsonObject.serializer(), response.bodyAsText()
        )
    }

    suspend fun getAppVersion(): Int {
        // Unlike the other calls, this request does not call auth().
        val response = client.get("${config.baseUrl}/api/app-version")
        val result = json.decodeFromString(
            JsonObject.serializer(), response.bodyAsText()
        )
        // A missing "version" key yields 0, while a value that is not an integer primitive makes
        // the lookup throw instead of falling back.
        return result["version"]?.jsonPrimitive?.int ?: 0
    }
}

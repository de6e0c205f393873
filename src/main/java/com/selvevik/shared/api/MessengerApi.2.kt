/*
 * Wraps the chat server's HTTP endpoints for listing and creating chats, checking a partner's
 * credentials and paging through a chat's messages. Every request is built from config.baseUrl and
 * passed through auth(this) before it is sent. The response body is read as text and decoded with
 * the injected Json instance. Writes send a JSON object already turned into a string, with an
 * explicit JSON content type. Results stay untyped JsonObject values, except messages, which
 * decode to Message.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.Message
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// auth() is declared with the other members of this class.
class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json,
) {

    suspend fun getChats(): List<JsonObject> {
        // The status code is not read, so whatever body comes back must parse as a JSON array of
        // objects or decodeFromString throws.
        return client.get("${config.baseUrl}/api/chats") { auth(this) }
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
            auth(this)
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
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(body)
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }

    suspend fun getMessages(chatId: Long, beforeId: Long? = null, limit: Int = 50): List<Message> {
        return client.get("${config.baseUrl}/api/chats/$chatId/messages") {
            auth(this)
            // A null beforeId sends no before_id parameter, while limit is always sent;
            // getMessages(9) requests /api/chats/9/messages?limit=50.
            if (beforeId != null) parameter("before_id", beforeId)
            parameter("limit", limit)
        }.bodyAsText().let { json.decodeFromString<List<Message>>(it) }
    }

}

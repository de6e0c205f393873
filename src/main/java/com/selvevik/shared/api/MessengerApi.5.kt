/*
 * Wraps the chat HTTP endpoints. Each suspend method builds a URL from the configured base URL and
 * chat id, calls auth() on the request, reads the body as text and decodes it with the injected
 * Json. Member and pin results stay raw JSON objects, while search results become Message values.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.Message
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLQueryComponent
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json
) {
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
}

/*
 * Wraps four message calls of a chat HTTP API on a shared client, config and Json, keeping no
 * state between calls. Each method optionally builds a JSON body, sends it to a path under baseUrl
 * with auth() applied inside the request builder, then parses the whole reply into a JsonObject
 * for the caller.
 */
package com.selvevik.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Message endpoints (send, edit, delete, forward).
// Each call builds an authorised HTTP request, runs it and decodes the JSON reply.
class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json
) {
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

}

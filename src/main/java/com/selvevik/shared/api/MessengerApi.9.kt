/*
 * Wraps a messenger server's HTTP endpoints as suspend calls that share one HttpClient, one base
 * URL from ApiConfig and one Json instance. Every write follows the same path: build a JsonObject,
 * turn it into text, send it with a JSON content type and auth(), then decode the reply text back
 * into a JsonObject. The one read, getAppVersion, pulls a single integer from its reply.
 */
package com.selvevik.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json,
) {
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

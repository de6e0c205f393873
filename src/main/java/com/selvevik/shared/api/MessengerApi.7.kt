/*
 * Wraps the server's call endpoints: each suspend method serializes a small JSON body, posts it to
 * a path under config.baseUrl with auth applied to the request, and decodes the whole response
 * text into a JsonObject, while the TURN fetch is a GET with no body decoded into TurnCredentials.
 * The class keeps no state beyond the injected client, config and json.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.TurnCredentials
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// HTTP calls that start a call, answer it, send call signals and fetch TURN credentials.
class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json,
) {
    suspend fun startCall(toUserId: Long, type: String): JsonObject {
        // The body is built as a string before the request, so setBody sends plain text labelled
        // as JSON by the content type set below.
        val bodyStr = buildJsonObject { put("to_user_id", toUserId); put("type", type) }.toString()
        val resp = client.post("${config.baseUrl}/api/call") {
            auth(this); contentType(ContentType.Application.Json); setBody(bodyStr)
        }
        // Decoding throws if the response text is not a JSON object.
        return json.decodeFromString(JsonObject.serializer(), resp.bodyAsText())
    }

    suspend fun answerCall(callId: String, accept: Boolean): JsonObject {
        val bodyStr = buildJsonObject { put("call_id", callId); put("accept", accept) }.toString()
        val resp = client.post("${config.baseUrl}/api/call/answer") {
            auth(this); contentType(ContentType.Application.Json); setBody(bodyStr)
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
            auth(this); contentType(ContentType.Application.Json); setBody(bodyStr)
        }
        return json.decodeFromString(JsonObject.serializer(), resp.bodyAsText())
    }

    // --- ICE / TURN ---

    suspend fun getTurnCredentials(): TurnCredentials {
        val resp = client.get("${config.baseUrl}/api/turn-credentials") { auth(this) }
        // Throws if the response does not match the TurnCredentials shape.
        return json.decodeFromString(TurnCredentials.serializer(), resp.bodyAsText())
    }
}

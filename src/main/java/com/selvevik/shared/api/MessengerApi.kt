/*
 * Calls a messenger server's JSON endpoints through a shared HTTP client. Login and register post
 * the credentials as a JSON string and pass the reply to one shared parser that builds an
 * AuthResponse. The user calls add a bearer header through auth() and decode the reply body
 * directly. If config.token holds null, auth() adds no header.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.AuthResponse
import com.selvevik.shared.model.User
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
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
        val obj = json.decodeFromString<kotlinx.serialization.json.JsonObject>(body)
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

    suspend fun getMe(): kotlinx.serialization.json.JsonObject {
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

}

/*
 * Reads and writes the user's settings and contact nicknames over HTTP under config.baseUrl. Every
 * request passes its builder to auth first, and every response body is read as text and decoded
 * with the injected Json.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.UserSettings
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json,
) {
    suspend fun getSettings(): UserSettings {
        val resp = client.get("${config.baseUrl}/api/settings") { auth(this) }
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun updateSettings(settings: UserSettings): JsonObject {
        val resp = client.put("${config.baseUrl}/api/settings") {
            auth(this)
            contentType(ContentType.Application.Json)
            // Encoding to a String with the explicit serializer means the injected Json's settings
            // shape the request body.
            setBody(json.encodeToString(UserSettings.serializer(), settings))
        }
        return json.decodeFromString(resp.bodyAsText())
    }

    // Map of contact nicknames
    suspend fun getContacts(): Map<String, String> {
        val resp = client.get("${config.baseUrl}/api/contacts") { auth(this) }
        // The body must be a flat JSON object of string values, e.g. {"42":"Mom"} gives "42" to
        // "Mom".
        return json.decodeFromString(resp.bodyAsText())
    }

    suspend fun setContactNickname(contactId: Long, nickname: String): JsonObject {
        val resp = client.put("${config.baseUrl}/api/contacts/$contactId") {
            auth(this)
            contentType(ContentType.Application.Json)
            // buildJsonObject escapes the nickname, so quotes in it still yield valid JSON.
            setBody(buildJsonObject { put("nickname", nickname) }.toString())
        }
        return json.decodeFromString(resp.bodyAsText())
    }

}

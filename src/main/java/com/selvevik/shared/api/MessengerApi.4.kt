/*
 * Wraps the messenger backend's reaction, translation and chat media/links endpoints as suspend
 * calls over one shared Ktor HttpClient. Each method builds its URL from config.baseUrl, calls
 * auth() inside the request builder, reads the whole response body as text, and then decodes it
 * with the injected Json. No state is kept between calls. A malformed response makes
 * decodeFromString throw to the caller.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.LinksPage
import com.selvevik.shared.model.MediaPage
import com.selvevik.shared.model.MediaTab
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * REST client for the messenger backend.
 */
class MessengerApi(
    private val client: HttpClient,
    private val config: ApiConfig,
    private val json: Json,
) {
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

}

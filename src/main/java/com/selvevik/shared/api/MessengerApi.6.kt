/*
 * Wraps four backend endpoints in suspend functions that share one injected client, base URL and
 * Json instance. Every call hands its request builder to auth before setting parameters or a body,
 * then reads the reply as text and decodes it. No state is kept between calls, so they can run in
 * any order.
 */
package com.selvevik.shared.api

import com.selvevik.shared.model.Poll
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Poll and read-receipt calls: each builds the request, sends it and decodes the JSON reply.
class MessengerApi(
    private val config: ApiConfig,
    private val client: HttpClient,
    private val json: Json
) {
    /**
     * The reply is returned as a raw JsonObject, and decodeFromString throws if the server answers
     * with anything other than a JSON object.
     */
    suspend fun markRead(chatId: Long): JsonObject {
        return client.post("${config.baseUrl}/api/read") {
            auth(this)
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
            auth(this)
            parameter("chat_id", chatId)
        }.bodyAsText().let { json.decodeFromString(ListSerializer(Poll.serializer()), it) }
    }

    suspend fun createPoll(chatId: Long, question: String, options: List<String>): JsonObject {
        return client.post("${config.baseUrl}/api/polls") {
            auth(this)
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
            auth(this)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject { put("optionIdx", optionIdx) }.toString())
        }.bodyAsText().let { json.decodeFromString<JsonObject>(it) }
    }
}

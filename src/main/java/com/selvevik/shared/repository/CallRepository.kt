/*
 * Passes call start, answer, signalling and TURN credential requests straight to the API with no
 * caching or state of its own, returning each result unchanged: raw JSON, apart from the typed
 * credentials.
 */
package com.selvevik.shared.repository

import com.selvevik.shared.api.MessengerApi
import com.selvevik.shared.model.TurnCredentials
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class CallRepository(private val api: MessengerApi) {

    suspend fun startCall(toUserId: Long, type: String): JsonObject =
        api.startCall(toUserId, type)

    suspend fun answerCall(callId: String, accept: Boolean): JsonObject =
        api.answerCall(callId, accept)

    suspend fun sendSignal(callId: String, signalType: String, data: JsonElement? = null): JsonObject =
        api.sendCallSignal(callId, signalType, data)

    suspend fun getTurnCredentials(): TurnCredentials =
        api.getTurnCredentials()
}

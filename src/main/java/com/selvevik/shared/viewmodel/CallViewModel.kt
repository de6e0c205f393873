/*
 * Tracks the state of one audio or video call as a StateFlow that moves between Idle, Outgoing,
 * Incoming, Active and Ended. Actions such as starting, accepting, declining and hanging up first
 * call CallRepository and then set the new state. The on-prefixed methods only set state in
 * response to events delivered from elsewhere. Three private fields remember the latest call's
 * type and peer, so Active can be built even when the current state no longer carries them.
 */
package com.selvevik.shared.viewmodel

import com.selvevik.shared.model.TurnCredentials
import com.selvevik.shared.repository.CallRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement

class CallViewModel(private val callRepo: CallRepository) {

    /**
     * Only one of these states is current at a time. Outgoing uses the call id "pending" until the
     * server returns the real one.
     */
    sealed class CallState {
        data object Idle : CallState()
        data class Outgoing(val callId: String, val toUserId: Long, val type: String = "audio", val peerName: String = "") : CallState()
        data class Incoming(val callId: String, val callerId: Long, val callerName: String, val type: String) : CallState()
        data class Active(val callId: String, val type: String = "audio", val isCaller: Boolean = true, val peerId: Long = 0, val peerName: String = "") : CallState()
        data class Ended(val reason: String) : CallState()
    }

    private val _state = MutableStateFlow<CallState>(CallState.Idle)
    val state: StateFlow<CallState> = _state

    /**
     * Written by prepareOutgoingCall, startCall and acceptCall, and read whenever an Active state
     * is built.
     */
    private var currentCallType: String = "audio"
    private var currentPeerId: Long = 0
    private var currentPeerName: String = ""

    /**
     * Immediately shows the outgoing call state with a "pending" call id.
     * Call this BEFORE startCall(), which replaces it with the real call id.
     */
    fun prepareOutgoingCall(toUserId: Long, type: String, peerName: String = "") {
        currentCallType = type
        currentPeerId = toUserId
        currentPeerName = peerName
        _state.value = CallState.Outgoing(callId = "pending", toUserId = toUserId, type = type, peerName = peerName)
    }

    suspend fun startCall(toUserId: Long, type: String) {
        currentCallType = type
        currentPeerId = toUserId
        try {
            val resp = callRepo.startCall(toUserId, type)
            // A JSON string prints with its quotes, so {"call_id":"abc"} becomes "abc" and then
            // abc after trimming. A missing key leads to Ended("no_call_id").
            val callId = resp["call_id"]?.toString()?.trim('"')
            if (callId != null) {
                _state.value = CallState.Outgoing(callId, toUserId, type, currentPeerName)
            } else {
                _state.value = CallState.Ended("no_call_id")
            }
        } catch (e: Exception) {
            // Any failure, including a response that is not a JSON object, ends the call with the
            // reason error.
            _state.value = CallState.Ended("error")
        }
    }

    fun onIncomingCall(callId: String, callerId: Long, callerName: String, type: String) {
        _state.value = CallState.Incoming(callId, callerId, callerName, type)
    }

    suspend fun acceptCall(callId: String) {
        // The state is read before the suspending answer so the caller details come from the
        // Incoming state. If the state is anything else, the stored fields are used instead.
        val incoming = _state.value as? CallState.Incoming
        // If this throws, the state is left unchanged.
        callRepo.answerCall(callId, true)
        val type = incoming?.type ?: currentCallType
        val peerId = incoming?.callerId ?: currentPeerId
        val peerName = incoming?.callerName ?: currentPeerName
        currentPeerId = peerId
        currentPeerName = peerName
        // The value false marks this side as the callee.
        _state.value = CallState.Active(callId, type, false, peerId, peerName)
    }

    suspend fun declineCall(callId: String) {
        callRepo.answerCall(callId, false)
        _state.value = CallState.Idle
    }

    suspend fun hangup(callId: String) {
        callRepo.sendSignal(callId, "hangup")
        _state.value = CallState.Ended("user_hangup")
    }

    suspend fun sendSignal(callId: String, type: String, data: JsonElement? = null) {
        callRepo.sendSignal(callId, type, data)
    }

    suspend fun getTurnCredentials(): TurnCredentials {
        return callRepo.getTurnCredentials()
    }

    /**
     * On the caller side, the peer name comes only from prepareOutgoingCall, because startCall
     * does not set it.
     */
    fun onCallAccepted(callId: String) {
        _state.value = CallState.Active(callId, currentCallType, isCaller = true, peerId = currentPeerId, peerName = currentPeerName)
    }

    fun onCallEnded(callId: String, reason: String) {
        // The callId is not compared with the current call, so any end event moves the state to
        // Ended.
        _state.value = CallState.Ended(reason)
    }

    fun reset() {
        _state.value = CallState.Idle
    }
}

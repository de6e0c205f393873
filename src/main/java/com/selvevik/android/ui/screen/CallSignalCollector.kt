/*
 * Collects WsEvent values and drives the current WebRtcManager from them. An offer first waits for
 * peer connection setup, then is applied and answered through the view model. An answer or an ICE
 * candidate is applied directly. A hangup signal or a CallEnded event cleans up the manager, logs
 * the call end with the elapsed seconds and notifies the view model. The MutableState and Job
 * holders are shared with the caller and handed on to setupPeerConnection.
 */
package com.selvevik.android.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.selvevik.android.webrtc.WebRtcManager
import com.selvevik.shared.model.WsEvent
import com.selvevik.shared.viewmodel.CallViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.webrtc.VideoTrack

/** Handles WebSocket call signal events (offer, answer, ice, hangup) and call-ended events. */
internal class CallSignalCollector(
    private val context: Context,
    private val callVm: CallViewModel,
    private val webRtc: MutableState<WebRtcManager?>,
    private val pcReady: MutableState<CompletableDeferred<Unit>?>,
    private val scope: CoroutineScope,
    private val webRtcSetUp: MutableState<Boolean>,
    private val isVideoCall: Boolean,
    private val localVideoTrack: MutableState<VideoTrack?>,
    private val iceJob: MutableState<Job?>,
    private val elapsedSeconds: MutableState<Int>,
) : FlowCollector<WsEvent> {

    override suspend fun emit(value: WsEvent) {
        if (value is WsEvent.CallSignal) {
            // A signal that arrives before a manager is published is dropped, not queued.
            val mgr = webRtc.value ?: return
            try {
                when (value.signalType) {
                    "offer" -> {
                        // Each branch returns early and ignores the signal when its data is not a
                        // JSON object or lacks the required string.
                        val data = value.data as? JsonObject ?: return
                        val sdp = data["sdp"]?.jsonPrimitive?.content ?: return
                        // Wait for the peer connection to be set up, then apply the offer
                        setupPeerConnection(
                            pcReady, scope, webRtc, webRtcSetUp,
                            callVm, isVideoCall, localVideoTrack, iceJob,
                        ).await()
                        // The remote offer has to be set before createAnswer, because the answer
                        // is generated against the remote description.
                        mgr.setRemoteDescription("offer", sdp)
                        mgr.createAnswer { answerSdp ->
                            scope.launch {
                                // The call id is read when the answer callback runs. If the call
                                // is no longer Active by then, the answer is never sent.
                                val state = callVm.state.value
                                if (state is CallViewModel.CallState.Active) {
                                    val sdpJson = buildJsonObject {
                                        put("type", answerSdp.type.canonicalForm())
                                        put("sdp", answerSdp.description)
                                    }
                                    callVm.sendSignal(state.callId, "answer", sdpJson)
                                }
                            }
                        }
                    }
                    "answer" -> {
                        val data = value.data as? JsonObject ?: return
                        val sdp = data["sdp"]?.jsonPrimitive?.content ?: return
                        mgr.setRemoteDescription("answer", sdp)
                    }
                    "ice" -> {
                        val data = value.data as? JsonObject ?: return
                        val candidate = data["candidate"]?.jsonPrimitive?.content ?: return
                        // Only the candidate is required, and a missing sdpMid or sdpMLineIndex
                        // gets a default. A non-integer sdpMLineIndex throws and is logged by the
                        // outer catch.
                        val sdpMid = data["sdpMid"]?.jsonPrimitive?.content ?: ""
                        val sdpMLineIndex = data["sdpMLineIndex"]?.jsonPrimitive?.int ?: 0
                        mgr.addIceCandidate(candidate, sdpMid, sdpMLineIndex)
                    }
                    "hangup" -> {
                        // A cleanup failure is swallowed, so the call end is still logged and
                        // reported.
                        try { mgr.cleanup() } catch (_: Exception) {}
                        logCallEnd(context, callVm, elapsedSeconds.value, "remote_hangup")
                        callVm.onCallEnded(value.callId, "remote_hangup")
                    }
                }
            } catch (e: Exception) {
                // A failure on one signal is logged with its type, and collection of later events
                // continues.
                Log.e("CallScreen", "Signal handling error: ${value.signalType}", e)
            }
        }
        // Handled apart from signals. The event carries its own reason, and cleanup is skipped
        // when no manager exists.
        if (value is WsEvent.CallEnded) {
            try { webRtc.value?.cleanup() } catch (_: Exception) {}
            logCallEnd(context, callVm, elapsedSeconds.value, value.reason)
            callVm.onCallEnded(value.callId, value.reason)
        }
    }
}

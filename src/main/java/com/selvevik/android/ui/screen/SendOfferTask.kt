/*
 * Packs a local SessionDescription into a JSON object holding its canonical type string and SDP
 * text, then sends it through the view model as an "offer" signal for the given call id. A failure
 * while building or sending is logged, not rethrown.
 */
package com.selvevik.android.ui.screen

import android.util.Log
import com.selvevik.shared.viewmodel.CallViewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.SessionDescription

/** Sends the local SDP offer to the remote peer. */
internal class SendOfferTask(
    private val callVm: CallViewModel,
    private val callId: String,
    private val sdp: SessionDescription,
) {
    suspend operator fun invoke() {
        try {
            val sdpJson = buildJsonObject {
                put("type", sdp.type.canonicalForm())
                put("sdp", sdp.description)
            }
            callVm.sendSignal(callId, "offer", sdpJson)
        } catch (e: Exception) {
            Log.e("CallScreen", "Failed to send offer", e)
        }
    }
}

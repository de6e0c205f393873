/*
 * Builds and initializes a WebRtcManager, then publishes the manager, its EGL base context and a
 * true ready flag through the caller's Compose states. An exception from construction or init is
 * only logged, and all three states stay unchanged.
 */
package com.selvevik.android.ui.screen

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.selvevik.android.webrtc.WebRtcManager
import org.webrtc.EglBase

/**
 * Initializes the WebRTC manager and publishes it, its EGL context and the ready flag.
 */
internal class WebRtcInitTask(
    private val context: Context,
    private val webRtc: MutableState<WebRtcManager?>,
    private val eglBaseCtx: MutableState<EglBase.Context?>,
    private val webRtcReady: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            val mgr = WebRtcManager(context)
            mgr.init()
            webRtc.value = mgr
            eglBaseCtx.value = mgr.eglBase?.eglBaseContext
            // Set last, so anything watching the flag finds the manager and EGL context already in
            // place.
            webRtcReady.value = true
            Log.i("CallScreen", "WebRTC initialized OK")
        } catch (e: Exception) {
            Log.e("CallScreen", "WebRTC init failed", e)
        }
    }
}

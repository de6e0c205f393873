/*
 * Renders the full-screen call UI and drives a WebRTC session from the state exposed by
 * CallViewModel. A WebRtcManager is built on an IO thread, and readiness flags then let the caller
 * and callee effects start one shared PeerConnection setup through setupPeerConnection. That setup
 * fetches TURN credentials, creates the connection and local tracks, and forwards local ICE
 * candidates. Signaling events from ChatViewModel are collected in order by CallSignalCollector;
 * an offer waits on the same setup before it is answered. Buttons call the view model, clean up
 * the manager and dismiss, and logCallEnd writes a call-history entry whenever a call ends (hang
 * up, decline or the remote end).
 */
package com.selvevik.android.ui.screen

import android.content.Context
import android.util.Log
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.selvevik.android.data.CallHistoryEntry
import com.selvevik.android.data.CallHistoryRepository
import com.selvevik.android.ui.component.AvatarImage
import com.selvevik.android.webrtc.WebRtcManager
import com.selvevik.shared.api.ApiConfig
import com.selvevik.shared.viewmodel.CallViewModel
import com.selvevik.shared.viewmodel.CallViewModel.CallState
import com.selvevik.shared.viewmodel.ChatViewModel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.koin.compose.koinInject
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Full-screen call UI.
 * Handles WebRTC lifecycle:
 * - Initialize WebRtcManager on appear
 * - Create PeerConnection once the call is Active (caller sends the offer, callee waits for it)
 * - Process WS call events once WebRTC is ready
 * - Duration timer for Active state
 * - Video renderers for video calls (remote fullscreen + local PiP)
 */
@Composable
fun CallScreen(onDismiss: () -> Unit) {
    // Instances are resolved through Koin; callVm's state drives every effect and branch below,
    // and chatVm is used only as the source of signaling events.
    val callVm: CallViewModel = koinInject()
    val chatVm: ChatViewModel = koinInject()
    val apiConfig: ApiConfig = koinInject()
    // Every new state value recomposes the screen and restarts each LaunchedEffect keyed on state.
    val state by callVm.state.collectAsState()
    val scope = rememberCoroutineScope()

    // Mirrors the value last returned by the manager's mute toggle, or a local flip when no
    // manager exists.
    var isMuted by remember { mutableStateOf(false) }
    var isCameraOff by remember { mutableStateOf(false) }
    // Written only by the duration timer effect and read by the status text and by logCallEnd when
    // the remote side ends the call.
    val elapsed = remember { mutableStateOf(0) }
    var elapsedSeconds by elapsed

    // WebRTC manager — initialized asynchronously on Dispatchers.IO.
    val webRtcState = remember { mutableStateOf<WebRtcManager?>(null) }
    var webRtc by webRtcState

    // Set to true once the WebRTC manager is initialized
    val webRtcReadyState = remember { mutableStateOf(false) }
    val webRtcReady by webRtcReadyState

    // Set to true once PeerConnection setup has started
    val webRtcSetUp = remember { mutableStateOf(false) }

    // Local video track and EGL context for the video renderers
    val localVideoTrackState = remember { mutableStateOf<VideoTrack?>(null) }
    var localVideoTrack by localVideoTrackState
    // Shared by both renderers; neither video view is composed until this is non-null.
    val eglBaseCtxState = remember { mutableStateOf<EglBase.Context?>(null) }
    val eglBaseCtx by eglBaseCtxState

    val context = LocalContext.current

    // Set up WebRTC manager on the IO thread
    LaunchedEffect(Unit) {
        // The manager and its EGL context are assigned before webRtcReady is set, so effects keyed
        // on the flag always see a non-null manager when they run.
        withContext(Dispatchers.IO) { WebRtcInitTask(context, webRtcState, eglBaseCtxState, webRtcReadyState)() }
    }

    // Runs when CallScreen leaves composition; it disposes the local video track and then the
    // manager, and nulls both so later webRtc?. calls become no-ops.
    DisposableEffect(Unit) {
        onDispose {
            localVideoTrack?.dispose()
            localVideoTrack = null
            webRtc?.dispose()
            webRtc = null
        }
    }

    // Shared PeerConnection setup result; later setupPeerConnection calls reuse it.
    val pcReadyState = remember { mutableStateOf<CompletableDeferred<Unit>?>(null) }
    val pcReady by pcReadyState
    // The ICE collector job is kept across recompositions so a new setup can cancel the previous
    // collector before it starts another.
    val iceJob = remember { mutableStateOf<Job?>(null) }

    // Detect video call type from any call state
    val isVideoCall = when (state) {
        is CallState.Outgoing -> (state as CallState.Outgoing).type == "video"
        is CallState.Incoming -> (state as CallState.Incoming).type == "video"
        is CallState.Active -> (state as CallState.Active).type == "video"
        else -> false
    }

    // Collect remote video track
    val remoteVideoTrack by (webRtc?.remoteVideoTrack?.collectAsState()
        ?: remember { mutableStateOf<VideoTrack?>(null) })

    // --- Setup PeerConnection for caller (outgoing) ---
    // Restarts whenever the state or WebRTC readiness changes; once the PeerConnection
    // is ready the caller creates and sends the offer.
    LaunchedEffect(state, webRtcReady) {
        // Copied into a local so that the smart cast to Active holds across the checks below.
        val currentState = state
        // Guard: only run when state is Active and caller role
        if (currentState !is CallState.Active) return@LaunchedEffect
        // Callees are handled by the next effect, and nothing starts until the manager exists.
        if (!webRtcReady || !currentState.isCaller) return@LaunchedEffect

        // Already set up and the PeerConnection is ready: nothing to do.
        if (webRtcSetUp.value && (pcReady?.isCompleted == true)) {
            return@LaunchedEffect
        }

        // Captured before the await so that the offer goes to the call that was Active when this
        // effect started.
        val callId = currentState.callId
        try {
            // If the state changes during the await, the effect is cancelled, and the resulting
            // CancellationException lands in the catch below and is logged.
            val setupDeferred = setupPeerConnection(
                pcReadyState, scope, webRtcState, webRtcSetUp, callVm, isVideoCall, localVideoTrackState, iceJob,
            )
            setupDeferred.await()

            // Create and send offer
            val mgr = webRtc ?: return@LaunchedEffect
            // The offer arrives through a callback that is not a coroutine, so sending it needs
            // its own launch.
            mgr.createOffer { offer ->
                scope.launch { SendOfferTask(callVm, callId, offer)() }
            }
        } catch (e: Exception) {
            Log.e("CallScreen", "Failed to setup PC for offer", e)
        }
    }

    // --- Setup PeerConnection for callee (incoming) ---
    // When state changes to Active (after accepting), create PC so it's ready
    // to receive the offer. Callee waits for offer event, then creates answer.
    LaunchedEffect(state, webRtcReady) {
        // Also copied for the smart cast, and the effect exits early for the caller role.
        val currentState = state
        if (currentState !is CallState.Active) return@LaunchedEffect
        if (!webRtcReady || currentState.isCaller) return@LaunchedEffect
        // The callee starts setup at most once; a CallOffer arriving first calls
        // setupPeerConnection itself, and both paths then share the stored deferred.
        if (webRtcSetUp.value) return@LaunchedEffect

        try {
            val setupDeferred = setupPeerConnection(
                pcReadyState, scope, webRtcState, webRtcSetUp, callVm, isVideoCall, localVideoTrackState, iceJob,
            )
            setupDeferred.await()
            Log.i("CallScreen", "Callee PeerConnection ready, waiting for offer")
        } catch (e: Exception) {
            Log.e("CallScreen", "Callee PC setup failed", e)
        }
    }

    // --- Process WS call events ---
    // Collected once WebRTC is ready.
    LaunchedEffect(webRtcReady) {
        // Collection starts only after initialization, so webRtc is set when the first event is
        // handled.
        if (!webRtcReady) return@LaunchedEffect

        // Events are handled one at a time by CallSignalCollector; an offer first awaits the
        // shared setup, so a candidate that follows it is applied after the offer.
        chatVm.callEvent.collect(
            CallSignalCollector(
                context, callVm, webRtcState, pcReadyState, scope, webRtcSetUp,
                isVideoCall, localVideoTrackState, iceJob, elapsed,
            )
        )
    }

    // --- Duration timer ---
    // Restarts on every state change; counts only while the state is Active.
    LaunchedEffect(state) {
        // Each new state value restarts this effect, so a new Active value resets the count to
        // zero.
        if (state is CallState.Active) {
            elapsedSeconds = 0
            // Keep ticking until the state changes and cancels this effect.
            delay(1000)
            while (true) {
                elapsedSeconds++
                delay(1000)
            }
        }
    }

    // --- Auto-dismiss on ended ---
    LaunchedEffect(state) {
        // Shows the ended state for two seconds; if the state changes first, the effect is
        // cancelled and neither reset nor dismiss runs here.
        if (state is CallState.Ended) {
            delay(2000)
            callVm.reset()
            onDismiss()
        }
    }

    // --- UI ---
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E))
    ) {
    // Fullscreen remote video (active call)
    if (isVideoCall && remoteVideoTrack != null && eglBaseCtx != null) {
        // Copied to locals so that the factory and onRelease use the same track and context; the
        // factory runs only when the view is first created, so the sink is added to the track
        // captured then.
        val track = remoteVideoTrack
        val ctx = eglBaseCtx
        AndroidView(
            factory = { c ->
                SurfaceViewRenderer(c).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The renderer must be initialized with the shared EGL context before it can
                    // receive frames from the track.
                    init(ctx, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    // The remote picture is shown unmirrored; the local preview is mirrored.
                    setMirror(false)
                    track?.addSink(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            // Detach the renderer from the track and release it when the view is removed.
            onRelease = { renderer ->
                track?.removeSink(renderer)
                renderer.release()
            }
        )
    }

    // Local video PiP
    if (isVideoCall && localVideoTrack != null && eglBaseCtx != null) {
        // Declared after the remote view, so the small preview is placed above the fullscreen
        // video.
        val track = localVideoTrack
        val ctx = eglBaseCtx
        AndroidView(
            factory = { c ->
                SurfaceViewRenderer(c).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    init(ctx, null)
                    setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                    setMirror(true)
                    // Puts this SurfaceView's surface above the fullscreen remote SurfaceView, so
                    // the PiP stays visible.
                    setZOrderMediaOverlay(true)
                    track?.addSink(this)
                }
            },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp)
                .width(120.dp)
                .height(160.dp)
                .clip(RoundedCornerShape(12.dp)),
            // Detach the renderer from the track and release it when the view is removed.
            onRelease = { renderer ->
                track?.removeSink(renderer)
                renderer.release()
            }
        )
    }

    // Call info overlay
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // Together with the weighted spacer below, this centers the peer info and pushes the
        // buttons toward the bottom.
        Spacer(Modifier.weight(1f))

        // Peer info
        val peerName = when (val s = state) {
            is CallState.Outgoing -> s.peerName
            is CallState.Incoming -> s.callerName
            is CallState.Active -> s.peerName
            else -> ""
        }
        // An Active state with a peerId of 0 gives no id to the avatar.
        val peerId = when (val s = state) {
            is CallState.Outgoing -> s.toUserId
            is CallState.Incoming -> s.callerId
            is CallState.Active -> if (s.peerId != 0L) s.peerId else null
            else -> null
        }
        // Hide large avatar when the remote video is showing
        if (!isVideoCall || remoteVideoTrack == null) {
            // The full peer name, or "?" when it is empty, gives the initials.
            AvatarImage(
                name = peerName.ifEmpty { "?" },
                userId = peerId,
                baseUrl = apiConfig.baseUrl,
                size = 120.dp
            )
            Spacer(Modifier.height(16.dp))
        }

        // The name line is omitted in Idle and Ended, where peerName is empty.
        if (peerName.isNotEmpty()) {
            Text(
                text = peerName,
                color = Color.White,
                style = MaterialTheme.typography.headlineMedium
            )
            Spacer(Modifier.height(8.dp))
        }

        // Status text
        val statusText = when (state) {
            is CallState.Outgoing -> "Вызов..."
            is CallState.Incoming -> "Входящий звонок"
            is CallState.Active -> formatCallTime(elapsedSeconds)
            is CallState.Ended -> "Звонок завершён"
            is CallState.Idle -> "Подключение..."
        }
        // For Active calls this shows the mm:ss value from formatCallTime, which updates every
        // second.
        Text(
            text = statusText,
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyLarge
        )

        Spacer(Modifier.weight(1f))

        // Action buttons
        Row(
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (val s = state) {
                is CallState.Incoming -> {
                    // Decline
                    IconButton(
                        onClick = {
                            scope.launch(Dispatchers.Main.immediate) {
                                // A failed decline is only logged; reset, manager cleanup and
                                // dismiss run in that order either way.
                                logCallEnd(context, callVm, elapsedSeconds, "declined")
                                val result = runCatching { callVm.declineCall(s.callId) }
                                result.onFailure { e ->
                                    Log.w("CallScreen", "Failed to decline call: ${e.message}")
                                }
                                callVm.reset()
                                webRtc?.cleanup()
                                onDismiss()
                            }
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .background(Color.Red, CircleShape)
                    ) {
                        Icon(Icons.Default.CallEnd, contentDescription = "Отклонить", tint = Color.White)
                    }
                    // Accept
                    IconButton(
                        onClick = {
                            scope.launch {
                                // Accepting only notifies the view model; when the state later
                                // becomes Active, the callee effect builds the PeerConnection.
                                val result = runCatching { callVm.acceptCall(s.callId) }
                                result.onFailure { e ->
                                    Log.w("CallScreen", "Failed to accept call: ${e.message}")
                                }
                            }
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .background(Color(0xFF22C55E), CircleShape)
                    ) {
                        Icon(Icons.Default.Call, contentDescription = "Принять", tint = Color.White)
                    }
                }
                is CallState.Outgoing, is CallState.Active -> {
                    // Outgoing and Active states both carry the callId that hangup needs.
                    val callId = when (val s2 = state) {
                        is CallState.Active -> s2.callId
                        is CallState.Outgoing -> s2.callId
                        else -> ""
                    }
                    // Mute toggle
                    IconButton(
                        onClick = {
                            isMuted = webRtc?.toggleMute() ?: !isMuted
                        },
                        modifier = Modifier
                            .size(56.dp)
                            .background(
                                if (isMuted) Color.Red.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.2f),
                                CircleShape
                            )
                    ) {
                        // Shows the mute state; isMuted takes the manager's returned value, or
                        // flips locally when no manager exists.
                        Icon(
                            imageVector = if (isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                            contentDescription = "Микрофон",
                            tint = Color.White,
                            modifier = Modifier.size(28.dp)
                        )
                    }

                    // Camera toggle (only for video calls)
                    if (isVideoCall) {
                        // The camera toggle appears only for video calls and follows the same rule
                        // as mute: the manager's returned value, or a local flip.
                        IconButton(
                            onClick = {
                                isCameraOff = webRtc?.toggleCamera() ?: !isCameraOff
                            },
                            modifier = Modifier
                                .size(56.dp)
                                .background(
                                    if (isCameraOff) Color.Red.copy(alpha = 0.7f) else Color.White.copy(alpha = 0.2f),
                                    CircleShape
                                )
                        ) {
                            Icon(
                                imageVector = if (isCameraOff) Icons.Default.VideocamOff else Icons.Default.Videocam,
                                contentDescription = "Камера",
                                tint = Color.White,
                                modifier = Modifier.size(28.dp)
                            )
                        }
                    }

                    // Hang up
                    IconButton(
                        onClick = {
                            scope.launch(Dispatchers.Main.immediate) {
                                // Hangup is awaited, but its result is not checked; the view model
                                // state is reset before the manager is cleaned up and the screen
                                // dismissed.
                                logCallEnd(context, callVm, elapsedSeconds, "user_hangup")
                                callVm.hangup(callId)
                                callVm.reset()
                                webRtc?.cleanup()
                                onDismiss()
                            }
                        },
                        modifier = Modifier
                            .size(64.dp)
                            .background(Color.Red, CircleShape)
                    ) {
                        Icon(Icons.Default.CallEnd, contentDescription = "Завершить", tint = Color.White)
                    }
                }
                is CallState.Idle -> {
                    // Cancel
                    IconButton(
                        onClick = { callVm.reset(); onDismiss() },
                        modifier = Modifier
                            .size(64.dp)
                            .background(Color.Red, CircleShape)
                    ) {
                        Icon(Icons.Default.CallEnd, contentDescription = "Отмена", tint = Color.White)
                    }
                }
                is CallState.Ended -> {
                    // Does at once what the auto-dismiss effect does after two seconds.
                    TextButton(onClick = { callVm.reset(); onDismiss() }) {
                        Text("OK", color = Color.White)
                    }
                }
            }
        }

        // Keeps the buttons clear of the bottom edge.
        Spacer(Modifier.height(32.dp))
    }
    } // Box
}

/**
 * Set up PeerConnection, acquire local tracks, and start ICE candidate collection.
 *
 * Returns a [CompletableDeferred] that:
 * - completes with Unit when PC is ready for signaling
 * - completes exceptionally if TURN credentials fetch or PC setup fails
 *
 * Once a setup has been started, later calls return the same deferred stored in [pcReady].
 */
internal fun setupPeerConnection(
    pcReady: MutableState<CompletableDeferred<Unit>?>,
    scope: CoroutineScope,
    webRtc: MutableState<WebRtcManager?>,
    webRtcSetUp: MutableState<Boolean>,
    callVm: CallViewModel,
    isVideoCall: Boolean,
    localVideoTrack: MutableState<VideoTrack?>,
    iceJob: MutableState<Job?>,
): CompletableDeferred<Unit> {
    // Memoization: once pcReady is set, every caller gets the same deferred, whether it is
    // still pending, completed or failed, so a failed setup is never retried.
    val existing = pcReady.value
    if (existing != null) return existing

    // The deferred is stored before any asynchronous work, so the caller effect, the callee
    // effect and an incoming CallOffer racing each other all await one setup.
    val deferred = CompletableDeferred<Unit>()
    pcReady.value = deferred

    // Because the failed deferred is already stored in pcReady, every later call receives this
    // same exception.
    val mgr = webRtc.value ?: run {
        deferred.completeExceptionally(IllegalStateException("WebRTC not initialized"))
        return deferred
    }
    // When the flag already shows a setup in progress, the new deferred completes at once and
    // no second PeerConnection is created.
    if (webRtcSetUp.value) {
        deferred.complete(Unit)
        return deferred
    }
    // Set before the coroutine launches, so the callee effect's webRtcSetUp guard sees it
    // right away.
    webRtcSetUp.value = true
    // Runs off the main thread because getTurnCredentials is a suspending call; any exception
    // it throws reaches the catch below.
    scope.launch(Dispatchers.IO) {
        try {
            // Fetch TURN credentials first
            val creds = callVm.getTurnCredentials()
            // Each URL becomes one IceServer carrying the same username and credential; for
            // example, two URLs give two servers, and an empty list gives no servers.
            val iceServers = creds.urls.map { url ->
                PeerConnection.IceServer.builder(url)
                    .setUsername(creds.username)
                    .setPassword(creds.credential)
                    .createIceServer()
            }

            // PeerConnection + tracks are created on the Main thread
            withContext(Dispatchers.Main) {
                // isVideoCall is passed in by the caller, so the call type is fixed at setup time.
                if (isVideoCall) {
                    mgr.createPeerConnection(iceServers, withVideo = true)
                    // The manager may return no video track; the PeerConnection is still
                    // created with video enabled, and the local PiP stays hidden because
                    // localVideoTrack remains null.
                    val videoTrack = mgr.createVideoTrack()
                    if (videoTrack != null) {
                        mgr.attachLocalVideoTrack(videoTrack)
                    }
                    mgr.attachLocalAudio(mgr.createAudioTrack())
                    // Setting this state recomposes the screen and makes the local PiP
                    // renderer appear.
                    localVideoTrack.value = videoTrack
                } else {
                    // The audio-only path attaches the audio track but keeps no reference to
                    // it on this screen.
                    mgr.createPeerConnection(iceServers, withVideo = false)
                    val audioTrack = mgr.createAudioTrack()
                    mgr.attachLocalAudio(audioTrack)
                }
            }

            // Signal that PeerConnection is ready — safe to create offer
            deferred.complete(Unit)

            // Cancel previous ICE job, start new one
            iceJob.value?.cancel()
            // Launched in the composition scope, so it stops when CallScreen leaves
            // composition; each local candidate is sent to the peer as an "ice" signal of the
            // active call, with the keys CallSignalCollector reads, as soon as the manager emits it.
            iceJob.value = scope.launch {
                mgr.iceCandidates.collect { candidate ->
                    val cid = (callVm.state.value as? CallState.Active)?.callId ?: return@collect
                    try {
                        callVm.sendSignal(cid, "ice", buildJsonObject {
                            put("candidate", candidate.sdp)
                            put("sdpMid", candidate.sdpMid)
                            put("sdpMLineIndex", candidate.sdpMLineIndex)
                        })
                    } catch (e: Exception) {
                        Log.e("CallScreen", "Failed to send ICE candidate", e)
                    }
                }
            }

            Log.i("CallScreen", "PeerConnection set up OK, isVideo=$isVideoCall, localTrack=${localVideoTrack.value != null}")
        } catch (e: Exception) {
            // Awaiters in the effects below catch this exception and log it.
            Log.e("CallScreen", "PeerConnection setup failed", e)
            deferred.completeExceptionally(e)
            // webRtcSetUp stays true, so setup is not retried; later calls get the same failed deferred
        }
    }
    // Returned at once while the setup continues in the background; callers must await it
    // before they signal.
    return deferred
}

/**
 * Minutes are not capped at 59; for example, 3725 seconds gives m=62 and s=5, so the text reads
 * "62:05".
 */
private fun formatCallTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%02d:%02d".format(m, s)
}

/**
 * Records the current call in the local call history.
 * Status is "completed" if the call lasted, otherwise "missed" for incoming and "cancelled" for outgoing calls.
 */
internal fun logCallEnd(context: Context, callVm: CallViewModel, elapsedSeconds: Int, reason: String) {
    // Each branch assigns every val exactly once; any other state returns early, so nothing is
    // recorded for Idle or Ended.
    val peerId: Long
    val peerName: String
    val type: String
    val direction: String
    // Reads the view model's state at call time, so the entry describes whatever call is current
    // when the end event arrives.
    when (val s = callVm.state.value) {
        is CallState.Active -> {
            peerId = s.peerId
            peerName = s.peerName
            type = s.type
            // Direction comes from the role in the call: a caller is "out" and a callee is "in".
            direction = if (s.isCaller) "out" else "in"
        }
        is CallState.Outgoing -> {
            peerId = s.toUserId
            peerName = s.peerName
            type = s.type
            direction = "out"
        }
        is CallState.Incoming -> {
            peerId = s.callerId
            peerName = s.callerName
            type = s.type
            direction = "in"
        }
        else -> return
    }
    // Examples: elapsed 42 gives completed for either direction, elapsed 0 incoming gives missed,
    // and elapsed 0 outgoing gives cancelled.
    val status = when {
        elapsedSeconds > 0 -> "completed"
        direction == "in" -> "missed"
        else -> "cancelled"
    }
    // The entry's timestamp is the time of recording, that is, when the call ended, and its
    // duration is elapsedSeconds.
    CallHistoryRepository.add(
        context,
        CallHistoryEntry(peerId, peerName, type, direction, System.currentTimeMillis(), elapsedSeconds.toLong(), status)
    )
}

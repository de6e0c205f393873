/*
 * One call's WebRTC session over org.webrtc: init builds the factory and the shared EGL base,
 * createPeerConnection opens a connection with the given ICE (TURN) servers, and the local audio
 * track and camera video track are created and attached to it. Offers and answers are created and
 * set as the local description before they are handed back; remote descriptions and candidates
 * come in as plain strings, and candidates that arrive before any remote description wait for it.
 * Local candidates and the remote video track are published as flows. cleanup ends the call;
 * dispose also releases the tracks, the camera, the factory and EGL.
 */
package com.selvevik.android.webrtc

import android.content.Context
import android.util.Log
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

class WebRtcManager(private val context: Context) {
    /** Shared by the video renderers; null until [init]. */
    var eglBase: EglBase? = null
        private set
    private var factory: PeerConnectionFactory? = null
    private var peerConnection: PeerConnection? = null
    private var withVideo = false
    private var audioSource: AudioSource? = null
    private var localAudio: AudioTrack? = null
    private var videoSource: VideoSource? = null
    private var capturer: VideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var localVideo: VideoTrack? = null
    private var muted = false
    private var cameraOff = false
    private var remoteSet = false
    private val pendingIce = mutableListOf<IceCandidate>()

    private val _remoteVideoTrack = MutableStateFlow<VideoTrack?>(null)
    val remoteVideoTrack: StateFlow<VideoTrack?> = _remoteVideoTrack

    /** Buffered, so candidates gathered before anyone collects are kept for the first collector. */
    private val iceChannel = Channel<IceCandidate>(Channel.UNLIMITED)
    val iceCandidates: Flow<IceCandidate> = iceChannel.receiveAsFlow()

    private val pcObserver = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate) { iceChannel.trySend(candidate) }
        override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
            (receiver.track() as? VideoTrack)?.let { _remoteVideoTrack.value = it }
        }
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.i(TAG, "ICE connection: $state")
        }
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }

    private val f: PeerConnectionFactory get() = factory ?: error("WebRTC not initialized")

    /** Loads the engine and builds the factory with hardware-capable codecs on the EGL context. */
    fun init() {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext).createInitializationOptions()
        )
        val egl = EglBase.create().also { eglBase = it }
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    fun createPeerConnection(iceServers: List<PeerConnection.IceServer>, withVideo: Boolean) {
        this.withVideo = withVideo
        remoteSet = false
        peerConnection = f.createPeerConnection(PeerConnection.RTCConfiguration(iceServers), pcObserver)
    }

    fun createAudioTrack(): AudioTrack {
        val source = f.createAudioSource(MediaConstraints()).also { audioSource = it }
        return f.createAudioTrack("audio0", source).also { localAudio = it }
    }

    fun attachLocalAudio(track: AudioTrack) {
        peerConnection?.addTrack(track, listOf(STREAM))
    }

    /** Starts the front camera (or the first one); null when the device has none. */
    fun createVideoTrack(): VideoTrack? {
        val cameras = Camera2Enumerator(context)
        val names = cameras.deviceNames
        val name = names.firstOrNull { cameras.isFrontFacing(it) } ?: names.firstOrNull() ?: return null
        val cam = cameras.createCapturer(name, null) ?: return null
        val source = f.createVideoSource(false)
        val helper = SurfaceTextureHelper.create("CaptureThread", eglBase?.eglBaseContext)
        cam.initialize(helper, context, source.capturerObserver)
        cam.startCapture(WIDTH, HEIGHT, FPS)
        capturer = cam; videoSource = source; textureHelper = helper
        return f.createVideoTrack("video0", source).also { localVideo = it }
    }

    fun attachLocalVideoTrack(track: VideoTrack) {
        peerConnection?.addTrack(track, listOf(STREAM))
    }

    fun createOffer(onReady: (SessionDescription) -> Unit) = createLocal(true, onReady)

    fun createAnswer(onReady: (SessionDescription) -> Unit) = createLocal(false, onReady)

    /** Creates the offer or answer, sets it as the local description, then hands it on. */
    private fun createLocal(offer: Boolean, onReady: (SessionDescription) -> Unit) {
        val pc = peerConnection ?: return
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", withVideo.toString()))
        }
        val created = Sdp { sdp -> pc.setLocalDescription(Sdp { onReady(sdp!!) }, sdp!!) }
        if (offer) pc.createOffer(created, constraints) else pc.createAnswer(created, constraints)
    }

    /** [type] is the canonical form: "offer" or "answer". */
    fun setRemoteDescription(type: String, sdp: String) {
        val pc = peerConnection ?: return
        pc.setRemoteDescription(Sdp {}, SessionDescription(SessionDescription.Type.fromCanonicalForm(type), sdp))
        remoteSet = true
        pendingIce.forEach { pc.addIceCandidate(it) }
        pendingIce.clear()
    }

    fun addIceCandidate(candidate: String, sdpMid: String, sdpMLineIndex: Int) {
        val ice = IceCandidate(sdpMid, sdpMLineIndex, candidate)
        if (remoteSet) peerConnection?.addIceCandidate(ice) else pendingIce += ice
    }

    /** Returns whether the microphone is now muted. */
    fun toggleMute(): Boolean {
        muted = !muted
        localAudio?.setEnabled(!muted)
        return muted
    }

    /** Returns whether the camera is now off; the capture stops while it is. */
    fun toggleCamera(): Boolean {
        cameraOff = !cameraOff
        localVideo?.setEnabled(!cameraOff)
        if (cameraOff) capturer?.stopCapture() else capturer?.startCapture(WIDTH, HEIGHT, FPS)
        return cameraOff
    }

    /** Ends the call: the camera stops and the peer connection closes. */
    fun cleanup() {
        runCatching { capturer?.stopCapture() }
        _remoteVideoTrack.value = null
        peerConnection?.dispose()
        peerConnection = null
        remoteSet = false
        pendingIce.clear()
    }

    /** Releases everything; the manager cannot be used afterwards. */
    fun dispose() {
        cleanup()
        capturer?.dispose(); capturer = null
        textureHelper?.dispose(); textureHelper = null
        // The call screen may already have disposed the video track it shows.
        localVideo?.takeUnless { it.isDisposed }?.dispose(); localVideo = null
        localAudio?.dispose(); localAudio = null
        videoSource?.dispose(); videoSource = null
        audioSource?.dispose(); audioSource = null
        factory?.dispose(); factory = null
        eglBase?.release(); eglBase = null
        iceChannel.close()
    }

    /** An SdpObserver that passes a created description (null for a set) on and logs failures. */
    private class Sdp(private val onSuccess: (SessionDescription?) -> Unit) : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription) = onSuccess(sdp)
        override fun onSetSuccess() = onSuccess(null)
        override fun onCreateFailure(error: String?) { Log.e(TAG, "SDP create failed: $error") }
        override fun onSetFailure(error: String?) { Log.e(TAG, "SDP set failed: $error") }
    }

    private companion object {
        const val TAG = "WebRtcManager"
        const val STREAM = "stream0"
        const val WIDTH = 1280
        const val HEIGHT = 720
        const val FPS = 30
    }
}

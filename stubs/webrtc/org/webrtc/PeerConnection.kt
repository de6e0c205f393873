/*
 * Stand-in for org.webrtc.PeerConnection (with its ICE server, configuration and observer types)
 * and the RTP sender / receiver, for the JVM (test class path only, ahead of the real jar). It
 * carries no media: the offer or answer is an SDP text with one m-line per local track, setting the
 * local description gathers two host candidates, a remote description with video brings a remote
 * video track, and added remote candidates join the stored remote description. Like the real one
 * it works on its own signalling thread. Every connection made is kept in [created].
 */
package org.webrtc

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

class PeerConnection internal constructor(val config: RTCConfiguration, private val observer: Observer) {
    class IceServer internal constructor(@JvmField val urls: List<String>, @JvmField val username: String, @JvmField val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String) = apply { this.username = username }
            fun setPassword(password: String) = apply { this.password = password }
            fun createIceServer() = IceServer(urls, username, password)
        }
        companion object {
            @JvmStatic fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    /** The type of IceCandidate.adapterType; declared so that IceCandidate resolves against this class. */
    enum class AdapterType { UNKNOWN }

    class RTCConfiguration(@JvmField var iceServers: List<IceServer>)

    interface Observer {
        fun onIceCandidate(candidate: IceCandidate)
        fun onAddTrack(receiver: RtpReceiver, mediaStreams: Array<MediaStream>)
    }

    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }
    private val senderList = CopyOnWriteArrayList<RtpSender>()
    @Volatile var localDescription: SessionDescription? = null
        private set
    @Volatile var remoteDescription: SessionDescription? = null
        private set
    val senders: List<RtpSender> get() = senderList.toList()

    init { created += this }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>) = RtpSender(track).also { senderList += it }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, sdp()))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        if (remoteDescription?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
        else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, sdp()))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        localDescription = sdp
        observer.onSetSuccess()
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 192.168.1.10 50000 typ host"))
        this.observer.onIceCandidate(IceCandidate("0", 0, "candidate:2 1 tcp 1518280447 192.168.1.10 9 typ host tcptype active"))
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        remoteDescription = sdp
        observer.onSetSuccess()
        if ("m=video" in sdp.description) this.observer.onAddTrack(RtpReceiver(VideoTrack("remote-video")), arrayOf())
    }

    /** Fails, as the real one does, while there is no remote description. */
    fun addIceCandidate(candidate: IceCandidate): Boolean = signaling.submit<Boolean> {
        val remote = remoteDescription ?: return@submit false
        remoteDescription = SessionDescription(remote.type, remote.description + "a=${candidate.sdp}\r\n")
        true
    }.get()

    fun close() {}

    fun dispose() = signaling.shutdown()

    private fun sdp() = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        senderList.forEachIndexed { i, sender ->
            val kind = sender.track()!!.kind()
            append("m=$kind 9 UDP/TLS/RTP/SAVPF ${if (kind == "audio") 111 else 96}\r\nc=IN IP4 0.0.0.0\r\na=mid:$i\r\na=sendrecv\r\n")
        }
    }

    companion object {
        val created = CopyOnWriteArrayList<PeerConnection>()
    }
}

class RtpSender internal constructor(private val track: MediaStreamTrack?) {
    fun track() = track
}

class RtpReceiver internal constructor(private val track: MediaStreamTrack?) {
    fun track() = track
}

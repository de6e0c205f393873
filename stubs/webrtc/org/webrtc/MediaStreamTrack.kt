/*
 * Stand-in for the org.webrtc tracks and sources, for the JVM (test class path only, ahead of the
 * real jar): a track keeps its id, kind, enabled flag, sinks and disposed state; a video source
 * hands the capturer an observer that counts nothing. No media flows.
 */
package org.webrtc

open class MediaStreamTrack internal constructor(private val trackId: String, private val trackKind: String) {
    private var on = true
    var isDisposed = false
        private set
    fun id() = trackId
    fun kind() = trackKind
    fun enabled() = on
    fun setEnabled(enable: Boolean): Boolean { on = enable; return true }
    open fun dispose() { check(!isDisposed) { "MediaStreamTrack has been disposed." }; isDisposed = true }
}

class AudioTrack internal constructor(id: String) : MediaStreamTrack(id, "audio")

class VideoTrack internal constructor(id: String) : MediaStreamTrack(id, "video") {
    private val sinks = mutableSetOf<VideoSink>()
    fun addSink(sink: VideoSink) { sinks += sink }
    fun removeSink(sink: VideoSink) { sinks -= sink }
}

class AudioSource internal constructor() {
    fun dispose() {}
}

class VideoSource internal constructor() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {
        override fun onCapturerStarted(success: Boolean) {}
        override fun onCapturerStopped() {}
        override fun onFrameCaptured(frame: VideoFrame) {}
    }
    fun dispose() {}
}

/*
 * Stand-in for org.webrtc.PeerConnectionFactory and the default video codec factories, for runs
 * and tests on the JVM, where the native engine cannot load (test class path only, ahead of the
 * real jar). No engine, no codecs: it hands out the stand-in peer connection, sources and tracks.
 */
package org.webrtc

import android.content.Context

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }
        companion object {
            @JvmStatic fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?) = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?) = this
        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(config, observer)
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createVideoSource(isScreencast: Boolean) = VideoSource()
    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)
    fun dispose() {}

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class DefaultVideoEncoderFactory(context: EglBase.Context?, enableIntelVp8: Boolean, enableH264HighProfile: Boolean) : VideoEncoderFactory {
    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = null
    override fun getSupportedCodecs(): Array<VideoCodecInfo> = emptyArray()
}

class DefaultVideoDecoderFactory(context: EglBase.Context?) : VideoDecoderFactory {
    override fun createDecoder(info: VideoCodecInfo): VideoDecoder? = null
}

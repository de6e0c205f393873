/*
 * Stand-in for org.webrtc.EglBase, SurfaceTextureHelper and SurfaceViewRenderer, for the JVM (test
 * class path only, ahead of the real jar): an EGL base with an empty context, a texture helper
 * with no texture, and a renderer that is a plain SurfaceView and video sink drawing no frames.
 */
package org.webrtc

import android.content.Context
import android.view.SurfaceView

interface EglBase {
    interface Context {
        val nativeEglContext: Long
    }
    val eglBaseContext: Context
    fun release()

    companion object {
        @JvmStatic fun create(): EglBase = object : EglBase {
            override val eglBaseContext = object : Context { override val nativeEglContext = 0L }
            override fun release() {}
        }
    }
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}
    companion object {
        @JvmStatic fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper? = SurfaceTextureHelper()
    }
}

class SurfaceViewRenderer(context: Context) : SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}
    fun setMirror(mirror: Boolean) {}
    fun setScalingType(scalingType: RendererCommon.ScalingType) {}
    fun release() {}
    override fun onFrame(frame: VideoFrame) {}
}

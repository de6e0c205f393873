/*
 * Stand-in for org.webrtc.Camera2Enumerator, for the JVM (test class path only, ahead of the real
 * jar): one front camera, "1", whose capturer only reports started and stopped to its observer.
 */
package org.webrtc

import android.content.Context

class Camera2Enumerator(context: Context) {
    val deviceNames: Array<String> get() = arrayOf("1")
    fun isFrontFacing(deviceName: String) = deviceName == "1"

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer =
        object : CameraVideoCapturer {
            private var observer: CapturerObserver? = null
            override fun initialize(helper: SurfaceTextureHelper?, context: Context, observer: CapturerObserver) { this.observer = observer }
            override fun startCapture(width: Int, height: Int, framerate: Int) { observer?.onCapturerStarted(true) }
            override fun stopCapture() { observer?.onCapturerStopped() }
            override fun changeCaptureFormat(width: Int, height: Int, framerate: Int) {}
            override fun dispose() {}
            override fun isScreencast() = false
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?) {}
            override fun switchCamera(handler: CameraVideoCapturer.CameraSwitchHandler?, cameraName: String?) {}
        }
}

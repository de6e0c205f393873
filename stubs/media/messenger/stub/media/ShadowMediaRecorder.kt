// A stand-in for the microphone (a device): a Robolectric shadow of android.media.MediaRecorder,
// registered for every Robolectric run in src/test/resources/robolectric.properties, on the test
// class path only. It records nothing: prepare() creates the empty file given to setOutputFile, and
// stop() writes silence to it, as many bytes as the encoder's bit rate gives for the (real) time
// between start() and stop(). A test may set [fault] to make the device fail as a real one does.
// Every other call VoiceRecorderButton makes runs the framework's own code.
package messenger.stub.media

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class ShadowMediaRecorder {
    companion object {
        /** "busy": another app holds the microphone, start() fails; "silent": no audio arrives, stop() fails. */
        @JvmStatic var fault: String? = null
        /** Recorders prepared and not yet released. */
        @JvmStatic var unreleased = 0
    }

    private var path: String? = null
    private var bitRate = 128_000
    private var startedAt = 0L
    private var prepared = false

    @Implementation
    fun setOutputFile(path: String) { this.path = path }

    @Implementation
    fun setAudioEncodingBitRate(bitRate: Int) { this.bitRate = bitRate }

    @Implementation
    fun prepare() {
        File(path!!).writeBytes(ByteArray(0))
        prepared = true
        unreleased++
    }

    @Implementation
    fun start() {
        if (fault == "busy") throw IllegalStateException("the microphone is in use")
        startedAt = System.nanoTime()
    }

    @Implementation
    fun stop() {
        if (fault == "silent") throw RuntimeException("stop failed: no audio was captured")
        val millis = (System.nanoTime() - startedAt) / 1_000_000
        File(path!!).writeBytes(ByteArray((bitRate / 8 * millis / 1000).toInt()))
    }

    @Implementation
    fun release() {
        if (prepared) unreleased--
        prepared = false
    }
}

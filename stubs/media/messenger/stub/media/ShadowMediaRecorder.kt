// A stand-in for the microphone (a device): a Robolectric shadow of android.media.MediaRecorder,
// registered for every Robolectric run in src/test/resources/robolectric.properties, on the test
// class path only. It records nothing; on stop() it writes silence to the path given to
// setOutputFile, as many bytes as the encoder's bit rate gives for the (real) time between start()
// and stop(). Every other call VoiceRecorderButton makes runs the framework's own code.
package messenger.stub.media

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaRecorder::class)
class ShadowMediaRecorder {
    private var path: String? = null
    private var bitRate = 128_000
    private var startedAt = 0L

    @Implementation
    fun setOutputFile(path: String) { this.path = path }

    @Implementation
    fun setAudioEncodingBitRate(bitRate: Int) { this.bitRate = bitRate }

    @Implementation
    fun prepare() {}

    @Implementation
    fun start() { startedAt = System.nanoTime() }

    @Implementation
    fun stop() {
        val millis = (System.nanoTime() - startedAt) / 1_000_000
        File(path!!).writeBytes(ByteArray((bitRate / 8 * millis / 1000).toInt()))
    }
}

/*
 * Sends one stream per call to the upload endpoint as a chunked POST and mirrors each call as a
 * Task in a shared StateFlow list. upload adds the task, updates its byte count while copying,
 * then marks it DONE or FAILED from the response code, and a background thread removes it after a
 * delay.
 */
package com.selvevik.android.data

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Streams a file from an InputStream to the server's `/api/upload-bin`
 * endpoint in chunks.
 *
 * Also exposes an observable list of in-flight uploads with their
 * progress.
 */
object UploadManager {

    enum class Status { UPLOADING, DONE, FAILED }

    data class Task(
        val id: Long,
        val chatId: Long,
        val fileName: String,
        val bytesSent: Long,
        val totalBytes: Long,
        val status: Status
    ) {
        /**
         * Ratio of sent to total, clamped to 0..1: for example, 512 of 2048 bytes gives 0.25, and
         * a totalBytes of 0 gives 0.
         */
        val progress: Float
            get() = if (totalBytes > 0) (bytesSent.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
            else 0f
    }

    /**
     * Every change replaces the whole list, so collectors see a new snapshot for each update.
     */
    private val _tasks = MutableStateFlow<List<Task>>(emptyList())
    val tasks: StateFlow<List<Task>> = _tasks

    private val nextId = AtomicLong(1L)

    /**
     * Upload from an already-open InputStream of known length. Returns
     * true on success. Blocks on network I/O.
     */
    fun upload(
        chatId: Long,
        baseUrl: String,
        token: String,
        fileName: String,
        fileType: String,
        isAudio: Boolean,
        isVideo: Boolean,
        totalBytes: Long,
        input: InputStream
    ): Boolean {
        val id = nextId.getAndIncrement()
        addTask(Task(id, chatId, fileName, 0, totalBytes, Status.UPLOADING))

        try {
            val enc = { s: String -> URLEncoder.encode(s, "UTF-8") }
            // The name and type are URL-encoded, and the flags are sent as 1 or 0.
            val qs = buildString {
                append("chat_id=").append(chatId)
                append("&file_name=").append(enc(fileName))
                append("&file_type=").append(enc(fileType))
                append("&is_audio=").append(if (isAudio) 1 else 0)
                append("&is_video=").append(if (isVideo) 1 else 0)
            }
            val url = URL("$baseUrl/api/upload-bin?$qs")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Authorization", "Bearer $token")
                // In chunked mode the body streams in 64 KiB pieces without a Content-Length, so
                // totalBytes only feeds progress.
                setChunkedStreamingMode(64 * 1024)
            }
            val tracking = ProgressInputStream(input) { sent ->
                updateTask(id) { it.copy(bytesSent = sent) }
            }
            // The connection is released whether the copy and the response succeed or throw.
            val code = try {
                conn.outputStream.use { out ->
                    tracking.use { it.copyTo(out, 64 * 1024) }
                }
                // Any 2xx code counts as success: 201 gives DONE, and 413 gives FAILED.
                conn.responseCode
            } finally { conn.disconnect() }
            val ok = code in 200..299
            // Takes the wrapper's final read count rather than totalBytes.
            updateTask(id) { it.copy(status = if (ok) Status.DONE else Status.FAILED, bytesSent = tracking.totalRead) }
            scheduleRemoval(id, 1500)
            return ok
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only after an exception, and the task stays listed twice as long as after a
        // response.
        updateTask(id) { it.copy(status = Status.FAILED) }
        scheduleRemoval(id, 3000)
        return false
    }

    // update retries on a concurrent change, so tasks written from several threads are never lost.
    private fun addTask(t: Task) {
        _tasks.update { it + t }
    }

    private fun updateTask(id: Long, transform: (Task) -> Task) {
        _tasks.update { list -> list.map { if (it.id == id) transform(it) else it } }
    }

    /**
     * A daemon thread, so pending removals don't keep the process alive; an interrupt only ends
     * the wait early.
     */
    private fun scheduleRemoval(id: Long, delayMs: Long) {
        Thread {
            try { Thread.sleep(delayMs) } catch (_: InterruptedException) {}
            _tasks.update { list -> list.filterNot { it.id == id } }
        }.apply { isDaemon = true }.start()
    }
}

/*
 * Counts bytes as they pass through the wrapped stream and calls onProgress with the running total
 * once more than 100 ms have passed since the last report.
 */
package com.selvevik.android.data

import java.io.FilterInputStream
import java.io.InputStream

/** Wraps an input stream and reports bytes read, at most once per 100 ms. */
internal class ProgressInputStream(
    src: InputStream,
    private val onProgress: (Long) -> Unit,
) : FilterInputStream(src) {
    @Volatile
    var totalRead: Long = 0
        private set
    private var lastEmitMs: Long = 0

    override fun read(): Int {
        val b = super.read()
        if (b >= 0) {
            totalRead++
            tick()
        }
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        val n = super.read(b, off, len)
        // End of stream (-1) and zero-length reads leave the count unchanged.
        if (n > 0) {
            totalRead += n
            tick()
        }
        return n
    }

    private fun tick() {
        val now = System.currentTimeMillis()
        // Because lastEmitMs starts at 0, the first read always reports.
        if (now - lastEmitMs > 100L) {
            lastEmitMs = now
            onProgress(totalRead)
        }
    }
}

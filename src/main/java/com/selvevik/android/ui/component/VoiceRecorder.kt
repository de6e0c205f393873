/*
 * Shows one voice-message control that switches between a microphone button and a recording bar,
 * based on the remembered isRecording flag. Tapping the mic either asks for the audio permission
 * or calls startRecording. That call prepares a MediaRecorder that writes to a new cache file and
 * turns isRecording on, which restarts the one-second timer effect and composes the bar. Every
 * exit goes through stopRecording, which tears down the recorder and either passes the file to
 * onRecordingComplete or deletes it: the send button, the close button, a long enough left swipe,
 * the five-minute limit, or the control leaving composition.
 */
package com.selvevik.android.ui.component

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.delay

/**
 * Кнопка записи голосовых сообщений. Нажатие начинает запись; во время записи
 * показывается таймер м:сс, отмена — свайпом влево или кнопкой, отправка — кнопкой.
 * Запись в m4a (AAC) через MediaRecorder.
 */
@Composable
fun VoiceRecorderButton(
    onRecordingComplete: (File, String) -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // isRecording chooses which UI branch is composed and keys the timer effect. recorder and
    // outputFile are set by startRecording and cleared by stopRecording.
    var isRecording by remember { mutableStateOf(false) }
    var recorder by remember { mutableStateOf<MediaRecorder?>(null) }
    var outputFile by remember { mutableStateOf<File?>(null) }
    var elapsedSeconds by remember { mutableStateOf(0) }

    // The permission is read only on first composition. After that, only the launcher callback
    // updates it.
    var hasPermission by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // Выставляется таймером, сама остановка выполняется в композиции
    var shouldAutoSend by remember { mutableStateOf(false) }

    // The file is named after the current millisecond timestamp, so each recording gets its own
    // name in the cache directory. MediaRecorder must be configured in this order before prepare
    // and start: source, output format, encoder and its parameters, then output path. From API 31
    // (S) onward, the Context constructor is used.
    fun startRecording(context: Context) {
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file
        val mr = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context)
        else @Suppress("DEPRECATION") MediaRecorder()
        try {
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // AAC at 48000 Hz and 128000 bit/s is about 16 KB per second, so a full five-minute
            // clip comes to roughly 4.8 MB.
            mr.setAudioSamplingRate(48000)
            mr.setAudioEncodingBitRate(128000)
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
        } catch (_: Exception) {
            // The microphone is held elsewhere or the permission was taken back: free the recorder
            // and stay on the mic button.
            mr.release()
            file.delete()
            outputFile = null
            return
        }
        recorder = mr
        isRecording = true
    }

    // isRecording is cleared first, so the timer loop stops and the recording bar leaves
    // composition. An error from stop is swallowed and the recorder is released all the same, so
    // teardown always goes on to clear recorder and handle the file. stop can throw when no audio
    // was captured.
    fun stopRecording(send: Boolean) {
        isRecording = false
        try {
            recorder?.stop()
        } catch (_: Exception) { }
        recorder?.release()
        recorder = null
        if (send) {
            // Only an existing, non-empty file is delivered, tagged audio/mp4 to match the MPEG_4
            // container chosen in startRecording.
            outputFile?.takeIf { it.exists() && it.length() > 0L }?.let {
                onRecordingComplete(it, "audio/mp4")
            }
        } else {
            // Cancelling removes the partial file from the cache directory.
            outputFile?.delete()
        }
        // outputFile is cleared on both paths, so a later recording never sees the previous file.
        outputFile = null
    }

    // Leaving the screen while recording cancels the recording and frees the microphone.
    DisposableEffect(Unit) {
        onDispose { if (recorder != null) stopRecording(send = false) }
    }

    // Таймер: тикает каждую секунду пока идёт запись
    LaunchedEffect(isRecording) {
        // The effect is keyed on isRecording, so it restarts on every change. When the flag turns
        // false, the old loop is cancelled and the new effect returns at once.
        if (!isRecording) return@LaunchedEffect
        // Resetting here, at the start of each recording, makes the bar begin at 0:00 instead of
        // showing the previous count.
        elapsedSeconds = 0
        while (isRecording) {
            delay(1000)
            elapsedSeconds += 1
            // Авто-стоп через 5 минут
            if (elapsedSeconds >= 300) {
                // The timer does not stop the recorder itself. After 300 ticks, which is 5:00, it
                // raises shouldAutoSend and leaves the loop, and the composition below sends the
                // clip.
                shouldAutoSend = true
                break
            }
        }
    }

    // This runs during composition. The flag is reset before stopRecording so the send happens
    // only once, and clearing isRecording inside that call recomposes into the mic button.
    if (shouldAutoSend) {
        shouldAutoSend = false
        stopRecording(send = true)
    }

    if (isRecording) {
        val density = LocalDensity.current
        val haptic = LocalHapticFeedback.current
        // The cancel threshold is 80 dp converted to pixels at the current density, for example
        // 220 px at density 2.75.
        val thresholdPx = with(density) { 80.dp.toPx() }
        var dragOffset by remember { mutableFloatStateOf(0f) }
        var hapticTriggered by remember { mutableStateOf(false) }
        // This is the fraction of the way to the threshold, clamped to 0..1. A 110 px drag against
        // a 220 px threshold gives 0.5, which controls both the fade and the size of the cancel
        // hint.
        val cancelProgress = (abs(dragOffset) / thresholdPx).coerceIn(0f, 1f)

        // Свайп влево дальше порога отменяет запись
        Box(
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp)
                .pointerInput(Unit) {
                    // Only leftward drags count, because the accumulated offset is capped at 0, so
                    // the bar never moves right of its resting place. Releasing at or beyond the
                    // threshold cancels the recording. Both the end and cancel callbacks reset the
                    // offset and haptic state for the next gesture.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (abs(dragOffset) >= thresholdPx) {
                                stopRecording(send = false)
                            }
                            dragOffset = 0f
                            hapticTriggered = false
                        },
                        onDragCancel = {
                            dragOffset = 0f
                            hapticTriggered = false
                        }
                    ) { _, dragAmount ->
                        val newOffset = (dragOffset + dragAmount).coerceAtMost(0f)
                        // Haptic feedback fires once when the drag crosses the threshold. It
                        // re-arms when the finger moves back under the threshold, so each crossing
                        // is felt once.
                        if (!hapticTriggered && abs(newOffset) >= thresholdPx) {
                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                            hapticTriggered = true
                        } else if (hapticTriggered && abs(newOffset) < thresholdPx) {
                            hapticTriggered = false
                        }
                        dragOffset = newOffset
                    }
                },
            contentAlignment = Alignment.Center
        ) {
            // The hint row is composed only after a drag has begun. Its icon grows from 20 dp at
            // progress 0 to 28 dp at progress 1.
            if (cancelProgress > 0f) {
                Row(
                    modifier = Modifier.align(Alignment.CenterStart).alpha(cancelProgress),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Delete,
                        contentDescription = null,
                        modifier = Modifier.size((20 + 8 * cancelProgress).dp),
                        tint = MaterialTheme.colorScheme.error
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "← Отменить",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            // The controls row follows dragOffset, so it slides left under the finger and uncovers
            // the hint anchored at the start.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer { translationX = dragOffset },
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { stopRecording(send = false) }) {
                    Icon(
                        Icons.Default.Close,
                        contentDescription = "Отмена записи",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
                // Пульсирующая красная точка
                val pulsePhase = rememberPulseRingState(periodMs = 1300)
                val recColor = MaterialTheme.colorScheme.error
                // The ring grows and fades as pulsePhase rises. At 0.5 it is 5 + 4 = 9 dp with
                // alpha 0.275, drawn under the fixed 5 dp dot.
                Canvas(modifier = Modifier.size(22.dp)) {
                    val r = 5.dp.toPx()
                    val ringExtra = pulsePhase * 8.dp.toPx()
                    val ringAlpha = (1f - pulsePhase) * 0.55f
                    drawCircle(color = recColor.copy(alpha = ringAlpha), radius = r + ringExtra)
                    drawCircle(color = recColor, radius = r)
                }
                Spacer(Modifier.width(8.dp))
                // weight(1f) gives the timer all the free width, which pushes the send button to
                // the end of the row.
                Text(
                    text = formatTime(elapsedSeconds),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f)
                )
                IconButton(onClick = { stopRecording(send = true) }) {
                    Icon(
                        Icons.Default.Stop,
                        contentDescription = "Стоп и отправить",
                        tint = MaterialTheme.colorScheme.error
                    )
                }
            }
        }
    } else {
        // Without the permission, a tap only requests it. The result updates hasPermission, and
        // recording starts on a later tap.
        IconButton(
            onClick = {
                if (hasPermission) startRecording(context)
                else permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            },
            modifier = modifier
        ) {
            Icon(Icons.Default.Mic, contentDescription = "Запись голосового")
        }
    }
}

/**
 * Minutes are unbounded and seconds are zero-padded to two digits, so 65 gives 1:05 and 300 gives
 * 5:00.
 */
private fun formatTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%d:%02d".format(m, s)
}

/*
 * Supplies small Compose animation helpers for chat bubbles and backgrounds. Most return a current
 * alpha, phase or offset that the caller applies to its own drawing, while SparkBurst draws
 * directly on a Canvas. Each one-shot effect holds an Animatable and restarts it from a
 * LaunchedEffect keyed on the caller's key, so only a changed key reruns the animation. The
 * looping helpers use an infinite transition instead and run as long as they stay in composition;
 * PulsingOnlineDot and TypingDots draw the chat header's online and typing marks with them.
 */
package com.selvevik.android.ui.component

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.sin

/**
 * "You just sent this" halo on a fresh outgoing bubble. Alpha starts at 0.6 and
 * tweens to 0 over 500ms. Returns the current alpha so the caller can compose its own
 * rendering (the halo sits behind the actual bubble).
 */
@Composable
fun rememberBubbleHaloAlpha(messageKey: Any): Float {
    // Keying remember on the message gives each message a fresh Animatable, so a slot reused for
    // another message never inherits a finished fade.
    val anim = remember(messageKey) { Animatable(0.6f) }
    LaunchedEffect(messageKey) {
        anim.snapTo(0.6f)
        anim.animateTo(
            0f,
            animationSpec = tween(500, easing = FastOutSlowInEasing),
        )
    }
    return anim.value
}

/**
 * Optional Canvas-drawn 8-dot spark burst that flies outward when [triggerKey] changes.
 * Only keys greater than 0 trigger the burst. Nothing is drawn while idle.
 */
@Composable
fun SparkBurst(triggerKey: Int, modifier: Modifier = Modifier) {
    // This Animatable is not keyed, so it survives key changes; a new key mid-burst cancels the
    // running effect and snapTo restarts the dots from the center.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(triggerKey) {
        if (triggerKey > 0) {
            anim.snapTo(0f)
            anim.animateTo(1f, animationSpec = tween(400, easing = LinearEasing))
            // Returning to 0 after reaching 1 lets the early return below hide the Canvas once the
            // burst ends.
            anim.snapTo(0f)
        }
    }
    val p = anim.value
    if (p <= 0.001f) return
    Canvas(modifier.fillMaxSize()) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        val maxDist = 28.dp.toPx()
        // At p = 0.5 the dots sit 14dp out with alpha 0.5 and radius 3dp × 0.65 = 1.95dp.
        val dist = maxDist * p
        val fade = (1f - p).coerceIn(0f, 1f)
        val radius = (3.dp.toPx() * (1f - 0.7f * p)).coerceAtLeast(0.5f)
        val count = 8
        for (i in 0 until count) {
            // Dots are spaced 45° apart; i = 2 gives π/2, which lands directly below the center
            // because y grows downward.
            val angle = (i * 2 * kotlin.math.PI / count).toFloat()
            val x = cx + cos(angle) * dist
            val y = cy + sin(angle) * dist
            drawCircle(
                color = Color.White.copy(alpha = fade),
                radius = radius,
                center = Offset(x, y),
            )
        }
    }
}

/**
 * Flash overlay alpha. Whenever [flashKey] changes to a non-null value the alpha snaps
 * to 0.55 and fades out to 0 over 220ms. The caller stamps it onto an overlay.
 */
@Composable
fun rememberFlashAlpha(flashKey: Any?): Float {
    // A change to null cancels any running fade, and the alpha keeps whatever value it had
    // reached.
    val anim = remember { Animatable(0f) }
    LaunchedEffect(flashKey) {
        if (flashKey != null) {
            anim.snapTo(0.55f)
            anim.animateTo(0f, animationSpec = tween(220, easing = FastOutSlowInEasing))
        }
    }
    return anim.value
}

/**
 * Subtle drifting offset for background orbs — 15s period by default, returned as
 * (cos, sin) of the looping drift angle.
 */
@Composable
fun rememberDriftOffset(periodMs: Int = 15_000): Pair<Float, Float> {
    val t = rememberInfiniteTransition(label = "bg-drift")
    val phase by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "drift-phase",
    )
    // Example: phase 0.25 gives angle π/2, so the offset is (0, 1).
    val angle = phase * kotlin.math.PI.toFloat() * 2f
    return Pair(cos(angle), sin(angle))
}

/**
 * Read-receipt checkmark animation. A single value runs 0→2 over 250ms when the
 * message is read: the first half fades in the first tick, the second half the second.
 *
 * Returns (firstAlpha, secondAlpha). This is a presentation-layer morph only — no
 * actual state change happens here.
 *
 *  - unread  ->  (1f, 0f)
 *  - read    ->  morph (0,0)→(1,1)
 */
@Composable
fun rememberCheckmarkAlphas(
    read: Boolean,
    messageKey: Any,
): Pair<Float, Float> {
    // For a read message the animation starts at 0, so the first frame shows (0, 0) before the
    // morph begins.
    val anim = remember(messageKey, read) {
        Animatable(if (read) 0f else 1f)
    }
    LaunchedEffect(messageKey, read) {
        if (read) {
            anim.snapTo(0f)
            anim.animateTo(2f, animationSpec = tween(250, easing = FastOutSlowInEasing))
        }
    }
    val v = anim.value
    return when {
        !read -> 1f to 0f
        // The single value is split into two ticks: v = 0.4 gives (0.4, 0), and v = 1.5 gives (1,
        // 0.5).
        v <= 1f -> v to 0f
        else -> 1f to (v - 1f).coerceAtMost(1f)
    }
}

/**
 * Looping linear phase in [0, 1] that restarts every [periodMs] milliseconds.
 */
@Composable
fun rememberWaveGradientPhase(periodMs: Int = 1500): Float {
    val t = rememberInfiniteTransition(label = "wave-grad")
    val phase by t.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "wave-grad-phase",
    )
    // RepeatMode.Restart makes the phase jump from 1 back to 0 each period, so callers see a
    // sawtooth rather than a back-and-forth.
    return phase
}

/** An online dot of [size] with a ring that grows from it and fades, every 1.5 s. */
@Composable
fun PulsingOnlineDot(color: Color, size: Dp) {
    val phase = rememberPulseRingState()
    Canvas(Modifier.size(size * 2)) {
        val r = size.toPx() / 2f
        drawCircle(color.copy(alpha = (1f - phase) * 0.5f), radius = r * (1f + phase))
        drawCircle(color, radius = r)
    }
}

/** Three dots of [dotSize] whose alpha runs as a wave from left to right ("typing..."). */
@Composable
fun TypingDots(color: Color, dotSize: Dp) {
    val phase = rememberWaveGradientPhase(1200)
    Row(horizontalArrangement = Arrangement.spacedBy(dotSize / 2)) {
        repeat(3) { i ->
            val a = 0.3f + 0.35f * (1f + sin((phase - i / 3f) * 2f * kotlin.math.PI.toFloat()))
            Canvas(Modifier.size(dotSize)) { drawCircle(color.copy(alpha = a)) }
        }
    }
}

/**
 * A reaction chip's pop on each new [trigger] above 0: (scale, rotationZ) swell to 1.3 and wobble
 * ±12° over 400 ms, then rest at (1, 0).
 */
@Composable
fun rememberReactionConfettiState(trigger: Int): Pair<Float, Float> {
    val anim = remember { Animatable(0f) }
    LaunchedEffect(trigger) {
        if (trigger > 0) {
            anim.snapTo(0f)
            anim.animateTo(1f, animationSpec = tween(400, easing = FastOutSlowInEasing))
        }
    }
    val p = anim.value * kotlin.math.PI.toFloat()
    return (1f + 0.3f * sin(p)) to 12f * sin(2f * p)
}

/*
 * Composable helpers that each turn press state or an endless clock into one animated Float for
 * the caller to use as a scale, alpha or ring phase. Each call keeps its own animation state, so
 * it must be called unconditionally during composition.
 */
package com.selvevik.android.ui.component

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

/** Spring-driven scale animation triggered by [interactionSource]. Returns the current scale float. */
@Composable
fun rememberPressScale(
    interactionSource: MutableInteractionSource,
    pressed: Float = 0.92f,
    idle: Float = 1f,
): Float {
    // Stays false unless this same source is passed to the element that handles the press.
    val isPressed by interactionSource.collectIsPressedAsState()
    // A damping ratio of 0.5 is underdamped, so the scale overshoots its target before settling,
    // which gives a bounce.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) pressed else idle,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "pressScale",
    )
    return scale
}

/** Subtle pulsing alpha, going back and forth between [min] and [max]. */
@Composable
fun rememberIdleGlowAlpha(
    min: Float = 0.25f,
    max: Float = 0.6f,
    periodMs: Int = 1800,
): Float {
    val transition = rememberInfiniteTransition(label = "idle-glow")
    // Reverse mode makes one full cycle last two periods: with the defaults, 0.25 to 0.6 takes
    // 1800 ms and the return takes another 1800 ms.
    val alpha by transition.animateFloat(
        initialValue = min,
        targetValue = max,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "glow-alpha",
    )
    return alpha
}

/** Phase value 0..1, restarting every period, used to drive an expanding/fading ring. */
@Composable
fun rememberPulseRingState(
    periodMs: Int = 1500,
): Float {
    val transition = rememberInfiniteTransition(label = "pulse-ring")
    // Restart mode jumps from 1 straight back to 0, so a ring driven by this value resets abruptly
    // each period.
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(periodMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "ring-phase",
    )
    return phase
}

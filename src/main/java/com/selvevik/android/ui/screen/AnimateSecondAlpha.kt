/*
 * Resets the given Animatable to transparent, waits 120 ms, then eases it to opaque over 180 ms,
 * so the fade ends about 300 ms after the call.
 */
package com.selvevik.android.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

internal suspend fun animateSecondAlpha(secondAlpha: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the fade from zero even when an earlier run left it at 1.
    secondAlpha.snapTo(0f)
    delay(120)
    secondAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 180, easing = FastOutSlowInEasing)
    )
}

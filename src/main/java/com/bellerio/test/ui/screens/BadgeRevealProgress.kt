/*
 * Replays a reveal progress value from 0 to 1 over two seconds at constant speed.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

internal suspend fun animateRevealProgress(progress: Animatable<Float, AnimationVector1D>) {
    // Snapping first restarts the animation from zero, even if the value already reached 1.
    progress.snapTo(0f)
    progress.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 2000, easing = LinearEasing),
    )
}

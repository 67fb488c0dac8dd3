/*
 * Plays one pulse on a bar's animated value: a quick 110 ms rise to 1, then a spring back to 0,
 * suspending until both steps finish.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

internal suspend fun pulseBar(barPulse: Animatable<Float, AnimationVector1D>) {
    barPulse.animateTo(1F, tween(durationMillis = 110, easing = LinearOutSlowInEasing))
    // A damping ratio below 1 makes the return overshoot past 0 before it settles.
    barPulse.animateTo(0F, spring(dampingRatio = 0.6F, stiffness = 400F))
}

/*
 * Plays a one-shot pulse: a quick eased rise to 1, then a springy return to 0, each step
 * suspending until it finishes.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

private suspend fun animateBarPulse(barPulse: Animatable<Float, AnimationVector1D>) {
    barPulse.animateTo(1f, tween(durationMillis = 110, easing = LinearOutSlowInEasing))
    // A damping ratio below 1 lets the value overshoot past 0 before settling.
    barPulse.animateTo(0f, spring(dampingRatio = 0.6f, stiffness = 400f))
}

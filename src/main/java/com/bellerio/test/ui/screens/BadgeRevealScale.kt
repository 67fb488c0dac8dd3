/*
 * Pops a reveal scale from 55% to full size with an underdamped spring, so it overshoots 1 and
 * settles.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun animateRevealScale(scale: Animatable<Float, AnimationVector1D>) {
    scale.snapTo(0.55f)
    scale.animateTo(
        1f,
        animationSpec = spring(dampingRatio = 0.42f, stiffness = 320f),
    )
}

package com.bellerio.test.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Every field is a val, so a particle never changes after creation.
 */
private class ConfettiParticle(
    val angle: Float,
    val speed: Float,
    val sizeFactor: Float,
    val color: Color,
    val rotation: Float,
    val spin: Float,
)

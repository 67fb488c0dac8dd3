package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * One burst of the goal celebration's fireworks: where (fractions of the canvas), its colour and
 * when it goes off.
 */
internal data class FireworkBurst(val x: Float, val y: Float, val color: Color, val delayMs: Long)

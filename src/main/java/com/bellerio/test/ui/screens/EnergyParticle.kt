/*
 * Describes one particle that waits delayMs, then falls, then rises; finishMs sums the three, so
 * 100 + 300 + 200 gives 600.
 */
package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

data class EnergyParticle(
    val delayMs: Long,
    val fallAngle: Float,
    val fallDistance: Float,
    val fallDurationMs: Long,
    val riseDurationMs: Long,
    val arcHeight: Float,
    val radius: Float,
    val color: Color,
) {
    val finishMs: Long get() = delayMs + fallDurationMs + riseDurationMs
}

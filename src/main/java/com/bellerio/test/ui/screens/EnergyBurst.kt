/*
 * Groups particles sent from origin to target; totalMs is the latest particle finish time, or 0
 * when the list is empty.
 */
package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset

data class EnergyBurst(
    val origin: Offset,
    val target: Offset,
    val particles: List<EnergyParticle>,
) {
    val totalMs: Long get() = particles.maxOfOrNull { it.finishMs } ?: 0L
}

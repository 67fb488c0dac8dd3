/*
 * Immutable delay, duration, arc and offset settings for one animated coin.
 */
package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset

internal data class CoinParticle internal constructor(
  val delayMs: Long,
  val startJitter: Offset,
  val arcHeight: Float,
  val curveSide: Float,
  val durationMs: Long,
  val radius: Float,
) {
  /**
   * Time when this coin's animation ends, e.g. delay 100 plus duration 600 gives 700.
   */
  val finishMs: Long
    get() {
      return this.delayMs + this.durationMs
    }
}

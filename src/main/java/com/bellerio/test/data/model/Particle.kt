/*
 * Holds one particle's state, with position, vertical speed and alpha changed in place.
 */
package com.bellerio.test.data.model

import androidx.compose.ui.graphics.Color
import kotlin.random.Random

data class Particle(
    val id: Long = Random.nextLong(),
    var x: Float,
    var y: Float,
    val vx: Float,       // 水平速度
    var vy: Float,       // 垂直速度
    val color: Color,
    val size: Float,     // 粒子大小
    var alpha: Float = 1f
)

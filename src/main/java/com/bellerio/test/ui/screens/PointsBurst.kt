/*
 * Holds a points count plus its start and end offsets.
 */
package com.bellerio.test.ui.screens

import androidx.compose.ui.geometry.Offset

data class PointsBurst(
    val count: Int,
    val from: Offset,
    val to: Offset,
)

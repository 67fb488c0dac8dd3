package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * A badge's tier: its label and the colour its icon takes once unlocked.
 */
internal data class BadgeTier(
    val label: String,
    val color: Color,
)

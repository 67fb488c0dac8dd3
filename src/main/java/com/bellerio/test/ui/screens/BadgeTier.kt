package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * A private top-level class is visible only within this file.
 */
private data class BadgeTier(
    val label: String,
    val color: Color,
)

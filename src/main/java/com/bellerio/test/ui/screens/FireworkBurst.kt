package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * Private at top level, so only this file can use it.
 */
private data class FireworkBurst(val x: Float, val y: Float, val color: Color, val delayMs: Long)

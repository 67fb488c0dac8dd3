package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

/**
 * The label and colour of a feedback status chip, as FeedbackCard draws it.
 */
internal data class FeedbackStatusStyle(val label: String, val color: Color)

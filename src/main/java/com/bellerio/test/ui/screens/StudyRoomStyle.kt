/*
 * Keyed, labelled start and end colors; vipOnly defaults to false.
 */
package com.bellerio.test.ui.screens

import androidx.compose.ui.graphics.Color

data class StudyRoomStyle(
    val key: String,
    val label: String,
    val start: Color,
    val end: Color,
    val vipOnly: Boolean = false
)

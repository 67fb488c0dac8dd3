/*
 * Bottom navigation entry pairing a title with its selected and unselected icons.
 */
package com.bellerio.test.data.model

import androidx.compose.ui.graphics.vector.ImageVector

data class BottomNavItem(
    val title: String,
    val selectedIcon: ImageVector,
    val unselectedIcon: ImageVector
)

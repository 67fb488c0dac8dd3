/*
 * A RowScope label with fixed 14sp text that bypasses string resources, for use as button content.
 */
package com.bellerio.test.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = "继续点亮",
        fontSize = 14.sp,
    )
}

/*
 * Holds ready-made composable lambdas for a settings screen's title, back icon and home-screen
 * label, built once and reused on every recomposition.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsScreen {
    val titleText: @Composable () -> Unit = {
        Text(text = "设置")
    }

    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
    }

    /**
     * The RowScope receiver means it can only be invoked inside a row-scoped slot, such as button
     * content.
     */
    val addToHomeScreenLabel: @Composable RowScope.() -> Unit = {
        Text(text = "添加到桌面")
    }
}

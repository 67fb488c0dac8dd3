/*
 * Holds reusable composable lambdas: two icons tinted with the theme's onSurfaceVariant color, and
 * a text label for a RowScope slot. Being top-level values, each lambda is one shared instance
 * that callers pass in rather than building anew.
 */
package com.bellerio.test.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Sized 20dp, larger than the 18dp delete icon. Its content description is fixed text rather than
 * a string resource, so it does not follow the device locale.
 */
internal val refreshLibraryIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "刷新曲库",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Drawn from the outlined icon set.
 */
internal val deleteDownloadIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.DeleteOutline,
        contentDescription = "删除已下载音频",
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The RowScope receiver lets it be passed directly as Row-based slot content, such as a Material3
 * button's.
 */
internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "关闭")
}

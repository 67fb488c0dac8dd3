/*
 * Keeps a ban notice dialog's stateless composable lambdas as single object-held values: two
 * RowScope button labels, a semibold title and a small hint line, all with fixed text.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * BanNoticeDialog 中不捕获任何状态的可组合 lambda。
 */
internal object ComposableSingletonsBanNoticeDialog {
    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val laterLabel: @Composable RowScope.() -> Unit = {
        Text("稍后再说")
    }

    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "账号封禁提醒",
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The 300-character limit exists only in this hint text; nothing here enforces it.
     */
    internal val appealHint: @Composable () -> Unit = {
        Text(
            text = "如对处罚有异议，可填写申诉理由（最多 300 字）",
            fontSize = 12.sp
        )
    }
}

package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.bellerio.test.R

/**
 * Shared composable content lambdas used by the daily goal section.
 */
object `ComposableSingletons$DailyGoalSectionKt` {
    /**
     * Both buttons use 14.sp so their labels match in size. Only save adds a SemiBold weight.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel),
            fontSize = 14.sp
        )
    }

    /**
     * This label is a literal rather than a string resource.
     */
    internal val saveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            "保存",
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

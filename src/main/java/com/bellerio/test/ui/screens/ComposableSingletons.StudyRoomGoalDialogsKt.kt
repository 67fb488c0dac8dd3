package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared composable lambdas used by the study room goal dialogs.
internal object `ComposableSingletons$StudyRoomGoalDialogsKt` {

    /**
     * RowScope receivers fit these lambdas to row-style button content slots; the plain () -> Unit
     * ones further down suit title slots.
     */
    internal val `lambda$-323815296`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Scoring rules shown in the dialog body.
    internal val `lambda$-1044815602`: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(10.dp)) {
            // Both rule lines share 11.sp and 10.dp padding; this first one uses onSurfaceVariant
            // so it reads as secondary to the line below.
            Text(
                "\u00b7 \u5165\u5ea7\u6ee1 10 \u5206\u949f\u540e\uff0c\u968f\u65f6\u7ed3\u675f\u90fd\u4e0d\u6263\u5206",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(4.dp))
            // The error color sets this rule apart from the one above; keep this order if the
            // rules are reworded.
            Text(
                "\u00b7 \u4e0d\u6ee1 10 \u5206\u949f\u5c31\u7ed3\u675f\uff0c\u4e0d\u4f1a\u83b7\u5f97\u672c\u6b21\u79ef\u5206",
                color = MaterialTheme.colorScheme.error,
                fontSize = 11.sp
            )
        }
    }

    internal val `lambda$-1354312514`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u5f53\u524d\u5ea7\u4f4d")
    }

    internal val `lambda$-120653445`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u81ea\u4e60")
    }

    internal val `lambda$1800942284`: @Composable RowScope.() -> Unit = {
        Text("\u7ed3\u675f\u81ea\u4e60")
    }

    internal val `lambda$72702951`: @Composable () -> Unit = {
        Text("\u81ea\u4e60\u76ee\u6807\u5b8c\u6210", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1538613995`: @Composable RowScope.() -> Unit = {
        Text("\u518d\u7b49\u7b49")
    }

    internal val `lambda$-1442008762`: @Composable () -> Unit = {
        Text("\u5173\u95ed\u81ea\u4e60\u5ba4\uff1f", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$100597466`: @Composable RowScope.() -> Unit = {
        Text("\u79bb\u5f00")
    }

    /**
     * Same text as lambda$-120653445 but a separate instance, so editing one never changes the
     * other.
     */
    internal val `lambda$514409707`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u81ea\u4e60")
    }

    internal val `lambda$1285681734`: @Composable () -> Unit = {
        Text("\u8981\u79bb\u5f00\u81ea\u4e60\u5ba4\u5417\uff1f", fontWeight = FontWeight.Bold)
    }
}

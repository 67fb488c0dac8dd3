/*
 * Keeps reusable composable lambdas as fields of one object, so each piece of content (a records
 * entry row, icons, a hint block, dialog button labels and a status badge) is built once and
 * passed wherever a slot lambda is expected. Fields typed as RowScope extensions fit slots that
 * lay their content out in a Row, and the others fit plain slots. Each lambda reads only theme
 * colors and string resources at composition time and keeps no state between calls.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R

// Stateless composable lambdas shared by the focus screen.
internal object ComposableSingletonsFocusScreen {
    /**
     * JvmField makes this a plain static field for Java callers instead of a getter.
     */
    @JvmField
    val recordsEntry: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(
                horizontal = 12.dp, vertical = 7.dp
            ), verticalAlignment = Alignment.CenterVertically
        ) {
            // With a null content description, accessibility services announce only the text that
            // follows the icon.
            Icon(
                Icons.Filled.History,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // A 4 dp gap separates the 16 dp icon from its label.
            Spacer(Modifier.width(4.dp))
            Text(
                stringResource(R.string.focus_records_entry),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp
            )
        }
    }

    /**
     * Tinted with the muted onSurfaceVariant color, unlike the primary-tinted records entry.
     */
    @JvmField
    val ambientLibraryIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.LibraryMusic,
            contentDescription = "背景音曲库",
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Stacks a 13 sp medium-weight primary line over an 11 sp muted line, 3 dp apart; both texts
     * are fixed literals, not string resources.
     */
    @JvmField
    val countUpHint: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(
                horizontal = 14.dp, vertical = 10.dp
            )
        ) {
            Text(
                "不限时长，想学多久学多久，随时可结束",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            Spacer(Modifier.height(3.dp))
            Text(
                "每满 5 分钟结算一次积分，结束后生成专注小结",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }

    @JvmField
    val finishCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @JvmField
    val finishOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok), fontWeight = FontWeight.SemiBold)
    }

    @JvmField
    val todoPickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @JvmField
    val todoPickerOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    @JvmField
    val timePickerCancelLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.cancel))
    }

    @JvmField
    val timePickerOkLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.ok))
    }

    /**
     * The close icon fills its slot alone, so it carries its own content description.
     */
    @JvmField
    val recordsCloseIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.focus_records_close))
    }

    @JvmField
    val recordsRetryLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.focus_records_retry))
    }

    /**
     * Its color is the FOCUS_YELLOW constant, not a theme color, so it stays the same in every
     * color scheme.
     */
    @JvmField
    val ongoingBadge: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.focus_record_ongoing),
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = FOCUS_YELLOW,
            fontSize = 11.sp
        )
    }
}

/*
 * Holds ready-made composable slot contents for the analysis screen as vals of Kotlin objects, so
 * each lambda is built once when its object is first used and the same instance is handed out on
 * every read. The receiver type of each lambda picks where it fits: RowScope ones suit Button
 * content, LazyItemScope ones suit lazy list item content, and plain ones suit icon or divider
 * slots.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.Groups
import androidx.compose.material.icons.outlined.Insights
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bellerio.test.R

object ComposableSingletons {

    object AnalysisScreenLambdas {

        /**
         * With an empty body it draws nothing, so a slot that wants a lambda can be filled while
         * staying blank.
         */
        val noDivider: @Composable () -> Unit = {
        }
        /**
         * A null content description makes the icon decorative for accessibility. The copy call
         * sets alpha to 0.55 outright, whatever alpha primary had.
         */
        val statsLoginIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Insights,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
            )
        }
        /**
         * It reads the same resource as rankLoginLabel; the RowScope receiver lets it be passed as
         * Button content.
         */
        val statsLoginLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.analysis_go_login))
        }
        /**
         * The LazyItemScope receiver lets this and the hints below be given straight to a lazy
         * list item; each text comes from resources, so it follows the device locale.
         */
        val rankEmptyHint: @Composable LazyItemScope.() -> Unit = {
            HintCard(stringResource(R.string.analysis_rank_empty))
        }
        val rankUpdateHint: @Composable LazyItemScope.() -> Unit = {
            HintCard(stringResource(R.string.analysis_rank_update_hint))
        }
        val emptyPeriodHint: @Composable LazyItemScope.() -> Unit = {
            HintCard(stringResource(R.string.analysis_hint_empty_period))
        }
        val totalHint: @Composable LazyItemScope.() -> Unit = {
            HintCard(stringResource(R.string.analysis_hint_total))
        }
        val seriesHint: @Composable LazyItemScope.() -> Unit = {
            HintCard(stringResource(R.string.analysis_hint_series))
        }
        /**
         * It is decorative, at 40 dp, with onSurfaceVariant shown at alpha 0.7.
         */
        val loadFailedIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.CloudOff,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            )
        }
        /**
         * With no fontSize given, Text takes its size from the current text style.
         */
        val retryLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.analysis_retry))
        }
        /**
         * This is the same label as retryLabel at 12 sp, so keep the two texts in step.
         */
        val smallRetryLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.analysis_retry), fontSize = 12.sp)
        }
        /**
         * Unlike the sized icons, it has no size modifier, so Icon's default 24 dp applies, and it
         * carries a description for accessibility services.
         */
        val refreshIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = stringResource(R.string.analysis_refresh),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        /**
         * The description is a fixed literal, not a string resource, so it does not change with
         * locale.
         */
        val studyRoomIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.Groups,
                contentDescription = "自习室",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        /**
         * It uses the same size, tint and alpha as statsLoginIcon, so change both together to keep them
         * alike.
         */
        val rankLoginIcon: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.Outlined.EmojiEvents,
                contentDescription = null,
                modifier = Modifier.size(44.dp),
                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.55f),
            )
        }
        /**
         * It uses the same resource as statsLoginLabel but is kept as its own value.
         */
        val rankLoginLabel: @Composable RowScope.() -> Unit = {
            Text(stringResource(R.string.analysis_go_login))
        }
    }
}

/*
 * Holds the cost screen's fixed icons, labels and button texts as lambda values, so callers can
 * pass the same instance into composable slot parameters instead of building a new lambda on each
 * composition. Each lambda calls stringResource only when it runs, so its text follows the current
 * configuration rather than being fixed when the object is created.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.bellerio.test.R

/**
 * Shared composable content lambdas used by the cost screen.
 */
object ComposableSingletonsCostScreen {
    /**
     * With no size modifier, this icon keeps the Material default size, unlike the 16 dp icons
     * below.
     */
    internal val addAssetIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource(R.string.add_asset)
        )
    }

    internal val confirmDeleteTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.confirm_delete))
    }

    internal val deleteAssetConfirmText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.delete_asset_confirm))
    }

    /**
     * The RowScope receiver matches the content slot of Material 3 buttons such as TextButton, so
     * this lambda can be passed straight in as a button's content.
     */
    internal val deleteButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.delete),
            color = Color.Red
        )
    }

    /**
     * Shows the same cancel string as cancelEditButtonText but is a separate lambda instance.
     */
    internal val cancelDeleteButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Both this icon and increaseIcon are 16 dp, so changing only one makes the pair uneven.
     */
    internal val decreaseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Remove,
            contentDescription = stringResource(R.string.decrease),
            modifier = Modifier.size(16.dp)
        )
    }

    internal val increaseIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Add,
            contentDescription = stringResource(R.string.increase),
            modifier = Modifier.size(16.dp)
        )
    }

    /**
     * The plain () -> Unit type fits label slots such as a text field's label parameter.
     */
    internal val assetNameLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.asset_name))
    }

    internal val assetPriceLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.asset_price_yuan))
    }

    internal val currentUsageCountLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.current_usage_count))
    }

    internal val cancelEditButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.cancel))
    }

    /**
     * Like the other RowScope lambdas, this is meant to be used as button content.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.ok))
    }
}

/*
 * Labels for RowScope slots, each reading its text through stringResource so the wording comes
 * from app resources and follows the current locale.
 */
package com.bellerio.test.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.bellerio.test.R

/**
 * Each label is a top-level value, so every caller reuses one lambda instance.
 */
internal val installNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_install_now))
}

internal val cancelDownloadLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_cancel_download))
}

internal val installLaterLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_later_install))
}

internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.update_later))
}

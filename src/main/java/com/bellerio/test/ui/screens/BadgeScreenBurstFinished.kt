/*
 * Forwards the end of the burst effect to the badge view model.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.viewmodel.BadgeViewModel

internal fun notifyBadgeBurstFinished(viewModel: BadgeViewModel) {
    viewModel.onBurstFinished()
}

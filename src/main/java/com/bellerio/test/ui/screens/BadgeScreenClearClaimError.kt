/*
 * Passes a request to clear the claim error message to the view model.
 */
package com.bellerio.test.ui.screens

import com.bellerio.test.viewmodel.BadgeViewModel

internal fun clearBadgeClaimErrorMessage(viewModel: BadgeViewModel) {
    viewModel.clearClaimErrorMessage()
}

/*
 * Loads the penalty status when a user is present, and clears it when the user is null.
 */
package com.bellerio.test

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.model.User

internal fun loadPenaltyStatus(
    activity: MainActivity,
    currentUser: User?,
    banNoticeDismissed: MutableState<Boolean>,
) {
    if (currentUser != null) {
        // Resets the dismissal so the ban notice can show again for this user.
        banNoticeDismissed.value = false
        activity.penaltyViewModel.loadStatus()
    } else {
        activity.penaltyViewModel.clear()
    }
}

/*
 * Reloads boost and streak data for a signed-in user, and clears boost data when the user is null.
 */
package com.bellerio.test

import com.bellerio.test.data.model.User

internal suspend fun refreshBoostOnUser(
    user: User?,
    activity: MainActivity,
) {
    if (user != null) {
        activity.boostViewModel.refresh()
        activity.streakViewModel.loadStreak()
    } else {
        activity.boostViewModel.clear()
    }
}

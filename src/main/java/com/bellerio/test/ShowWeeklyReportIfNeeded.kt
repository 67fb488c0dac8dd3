/*
 * With a user, lets the streak view model decide whether to auto-show the weekly report; with no
 * user, clears the streak state.
 */
package com.bellerio.test

import com.bellerio.test.data.model.User

internal fun showWeeklyReportIfNeeded(activity: MainActivity, currentUser: User?) {
    if (currentUser != null) {
        activity.streakViewModel.maybeAutoShowWeeklyReport(currentUser.id, activity.applicationContext)
    } else {
        activity.streakViewModel.clear()
    }
}

/*
 * Loads the VIP and points notices when a user is present, and clears both notice view models when
 * the user is null.
 */
package com.bellerio.test

import com.bellerio.test.data.model.User

internal fun loadNoticesForUser(activity: MainActivity, currentUser: User?) {
    if (currentUser != null) {
        activity.vipNoticeViewModel.loadNotices()
        activity.pointsNoticeViewModel.loadNotices()
    } else {
        activity.vipNoticeViewModel.clear()
        activity.pointsNoticeViewModel.clear()
    }
}

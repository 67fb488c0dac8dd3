/*
 * When tab 3 is selected and a user is present, refreshes unread friend counts and marks the
 * profile as viewed.
 */
package com.bellerio.test

import androidx.compose.runtime.MutableIntState

import com.bellerio.test.data.model.User
import com.bellerio.test.utils.ActivationStore

internal suspend fun refreshProfileOnTab(
    currentUser: User?,
    activity: MainActivity,
    selectedTabIndex: MutableIntState,
) {
    if (selectedTabIndex.intValue == 3 && currentUser != null) {
        activity.friendViewModel.refreshUnread()
        // 点开个人页即视为已查看
        ActivationStore.markProfileViewed()
    }
}

/*
 * Applies a tab index the activity left pending, showing the main screen on that tab.
 */
package com.bellerio.test

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun applyPendingStartTab(
    activity: MainActivity,
    selectedTabIndex: MutableIntState,
    currentScreen: MutableState<AppScreen>,
) {
    if (activity.pendingStartTab >= 0) {
        selectedTabIndex.intValue = activity.pendingStartTab
        currentScreen.value = AppScreen.Main
        // Reset so later calls skip it until a new tab is set.
        activity.pendingStartTab = -1
    }
}

/*
 * Routes every FocusTimerState event to a FocusTimerEventCollector bound to this activity.
 */
package com.bellerio.test

import com.bellerio.test.service.FocusTimerState

internal suspend fun collectFocusTimerEvents(activity: MainActivity) {
    FocusTimerState.events.collect(FocusTimerEventCollector(activity))
}

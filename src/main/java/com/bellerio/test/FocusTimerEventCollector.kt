/*
 * Handles focus timer events for the activity: a settled minute or an earned bonus updates the
 * daily score and the current user, and a bonus also shows a long toast with the bonus amount;
 * other events are ignored.
 */
package com.bellerio.test

import android.widget.Toast
import com.bellerio.test.service.FocusTimerEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FocusTimerEventCollector(private val activity: MainActivity) : FlowCollector<FocusTimerEvent> {

    override suspend fun emit(evt: FocusTimerEvent) {
        when (evt) {
            is FocusTimerEvent.MinuteSettled -> {
                // A null dailyScore skips the score update, but the user is still refreshed.
                evt.dailyScore?.let { activity.todoViewModel.applyDailyScore(it) }
                activity.userViewModel.refreshCurrentUser()
            }
            is FocusTimerEvent.BonusEarned -> {
                evt.dailyScore?.let { activity.todoViewModel.applyDailyScore(it) }
                activity.userViewModel.refreshCurrentUser()
                Toast.makeText(
                    activity,
                    activity.getString(R.string.focus_bonus_toast, evt.bonus),
                    Toast.LENGTH_LONG,
                ).show()
            }
            else -> Unit
        }
    }
}

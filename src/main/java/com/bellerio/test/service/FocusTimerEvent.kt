package com.bellerio.test.service

import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.User

/**
 * Sent with tryEmit on FocusTimerState.events; with no collector an event is lost.
 */
sealed interface FocusTimerEvent {
    data class MinuteSettled(val dailyScore: DailyScore?, val gained: Int, val user: User?) : FocusTimerEvent
    data class BonusEarned(val bonus: Int, val dailyScore: DailyScore?, val user: User?) : FocusTimerEvent
    data class Finished(val todoIds: List<Int>, val elapsedSeconds: Int, val auto: Boolean) : FocusTimerEvent
}

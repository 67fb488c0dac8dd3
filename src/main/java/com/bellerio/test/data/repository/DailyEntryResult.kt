/*
 * Carries the result of the daily entry call. DailyScoreRepository.dailyEntry fills it, replacing
 * missing counts, flags and lists with defaults.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.Todo
import com.bellerio.test.network.UserDto

data class DailyEntryResult(
    val gained: Int,
    val alreadyGranted: Boolean,
    val dailyScore: DailyScore?,
    val user: UserDto?,
    val yesterdayTodos: List<Todo>,
    val askMove: Boolean,
)

package com.bellerio.test.network

import com.bellerio.test.data.model.Todo

/**
 * Every field is nullable, including yesterdayTodos and askMove.
 */
data class DailyEntryResponse(
    val gained: Int? = null,
    val alreadyGranted: Boolean? = null,
    val dailyScore: DailyScoreDto? = null,
    val user: UserDto? = null,
    val yesterdayTodos: List<Todo>? = null,
    val askMove: Boolean? = null
)

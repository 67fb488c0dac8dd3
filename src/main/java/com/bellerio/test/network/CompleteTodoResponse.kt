package com.bellerio.test.network

import com.bellerio.test.data.model.Todo

/**
 * Every field is nullable, so callers must handle each one being absent.
 */
data class CompleteTodoResponse(
    val todo: Todo? = null,
    val awardedScore: Int? = null,
    val bonusScore: Int? = null,
    val completedNow: Boolean? = null,
    val rewarded: Boolean? = null,
    val levelUp: Boolean? = null,
    val user: UserDto? = null,
    val dailyScore: DailyScoreDto? = null
)

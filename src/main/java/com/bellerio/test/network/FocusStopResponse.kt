/*
 * Groups a focus record, bonus, total earned, user and daily score, each nullable and defaulting
 * to null.
 */
package com.bellerio.test.network

data class FocusStopResponse(
    val record: FocusRecordDto? = null,
    val bonus: Int? = null,
    val totalEarned: Int? = null,
    val user: UserDto? = null,
    val dailyScore: DailyScoreDto? = null
)

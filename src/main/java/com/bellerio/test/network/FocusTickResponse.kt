/*
 * Mirrors the stop response's record, user and daily score, with gained in place of bonus and
 * totals.
 */
package com.bellerio.test.network

data class FocusTickResponse(
    val record: FocusRecordDto? = null,
    val user: UserDto? = null,
    val dailyScore: DailyScoreDto? = null,
    val gained: Int? = null
)

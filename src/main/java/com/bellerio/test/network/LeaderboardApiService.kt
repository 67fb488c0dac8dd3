/*
 * Declares one Retrofit leaderboard query and top-level string constants for its type and metric
 * parameters.
 */
package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.Query

interface LeaderboardApiService {
    /**
     * Omitted arguments send type=yesterday, metric=score and limit=50.
     */
    @GET("/api/leaderboard")
    suspend fun leaderboard(
        @Query("type") type: String = RANK_TYPE_YESTERDAY,
        @Query("metric") metric: String = METRIC_SCORE,
        @Query("limit") limit: Int = 50
    ): LeaderboardDto
}

const val RANK_TYPE_TODAY = "today"
const val RANK_TYPE_YESTERDAY = "yesterday"
const val RANK_TYPE_THIS_MONTH = "this_month"
const val RANK_TYPE_LAST_MONTH = "last_month"
const val RANK_TYPE_YEAR = "year"
const val RANK_TYPE_TOTAL = "total"

/**
 * Values for the metric parameter, as the RANK_TYPE constants are for type.
 */
const val METRIC_SCORE = "score"
const val METRIC_FOCUS = "focus"
const val METRIC_TODO_COMPLETED = "todo_completed"

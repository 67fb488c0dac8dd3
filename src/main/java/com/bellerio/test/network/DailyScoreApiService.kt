/*
 * Retrofit endpoints to read and update the daily score and to record the daily entry, plus a
 * mapper from the all-nullable DTO to the DailyScore model.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import com.bellerio.test.data.model.DailyScore
import java.time.LocalDate

interface DailyScoreApiService {
    /**
     * Retrofit leaves out a query parameter whose value is null, so passing null sends the request
     * with no date.
     */
    @GET("/api/daily-score")
    suspend fun getDailyScore(@Query("date") date: String?): DailyScoreDto

    @PUT("/api/daily-score")
    suspend fun updateDailyScore(@Body request: DailyScoreUpdateRequest): DailyScoreDto

    @POST("/api/daily-score/daily-entry")
    suspend fun dailyEntry(): DailyEntryResponse
}

/**
 * Replaces each missing field with a default, so the model gets only non-null values; for example,
 * a targetScore of 0 or -5 becomes 1.
 */
fun DailyScoreDto.toModel(fallbackDate: LocalDate): DailyScore =
    DailyScore(
        id = id ?: 0,
        // 后端未返回 scoreDate 时用调用方给的日期兜底
        date = scoreDate ?: fallbackDate,
        currentScore = currentScore ?: 0,
        // 后端未返回 targetScore 时默认 200，且至少为 1
        targetScore = (targetScore ?: DailyScore.DEFAULT_TARGET_SCORE).coerceAtLeast(1),
        reward = reward ?: DailyScore.DEFAULT_REWARD,
        isCompleted = isCompleted ?: false,
        targetEditCount = targetEditCount ?: 0,
        luckyBonus = luckyBonus ?: 0,
        luckyGranted = luckyGranted ?: false,
        goalBonus = goalBonus ?: 0
    )

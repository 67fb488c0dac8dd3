/*
 * Loads and updates a day's score, and runs the daily entry call through DailyScoreApiService.
 * Dates go out as LocalDate.toString text in ISO year-month-day form. Each DailyScore is mapped
 * back with toModel against the date the caller asked for.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.network.DailyScoreApiService
import com.bellerio.test.network.DailyScoreUpdateRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.toModel
import java.time.LocalDate

class DailyScoreRepository(
    private val api: DailyScoreApiService = NetworkModule.dailyScoreApiService,
) {
    suspend fun load(date: LocalDate): DailyScore = api.getDailyScore(date.toString()).toModel(date)

    /**
     * targetScore and reward are both optional, and null values are sent as null in the request.
     * The response is mapped with the same date that was sent.
     */
    suspend fun updateTarget(date: LocalDate, targetScore: Int? = null, reward: String? = null): DailyScore {
        return api.updateDailyScore(
            DailyScoreUpdateRequest(
                date = date.toString(),
                targetScore = targetScore,
                reward = reward,
            ),
        ).toModel(date)
    }

    /**
     * Missing fields become 0, false or an empty list, so callers never see null for them.
     * dailyScore and user can still be null. The score is mapped against LocalDate.now(), the
     * device's current date, because the response carries no date for it.
     */
    suspend fun dailyEntry(): DailyEntryResult {
        val resp = api.dailyEntry()
        return DailyEntryResult(
            gained = resp.gained ?: 0,
            alreadyGranted = resp.alreadyGranted ?: false,
            dailyScore = resp.dailyScore?.toModel(LocalDate.now()),
            user = resp.user,
            yesterdayTodos = resp.yesterdayTodos ?: emptyList(),
            askMove = resp.askMove ?: false,
        )
    }
}

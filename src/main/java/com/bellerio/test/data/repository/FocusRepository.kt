package com.bellerio.test.data.repository

import com.bellerio.test.network.FocusApiService
import com.bellerio.test.network.FocusRecordDto
import com.bellerio.test.network.FocusStartRequest
import com.bellerio.test.network.FocusStopResponse
import com.bellerio.test.network.FocusTickRequest
import com.bellerio.test.network.FocusTickResponse
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.StudyTimelineDto

class FocusRepository(
    private val apiService: FocusApiService = NetworkModule.focusApiService,
) {
    suspend fun start(todoIds: List<Int>, targetSeconds: Int): FocusRecordDto {
        return apiService.start(
            FocusStartRequest(
                todoIds = todoIds,
                targetSeconds = targetSeconds,
            ),
        )
    }

    /**
     * The record id goes as a separate argument, and the elapsed seconds go in the body.
     */
    suspend fun tick(recordId: Long, elapsedSeconds: Int): FocusTickResponse {
        return apiService.tick(
            id = recordId,
            request = FocusTickRequest(elapsedSeconds = elapsedSeconds),
        )
    }

    /**
     * stop sends the same FocusTickRequest body as tick but returns FocusStopResponse.
     */
    suspend fun stop(recordId: Long, elapsedSeconds: Int): FocusStopResponse {
        return apiService.stop(
            id = recordId,
            request = FocusTickRequest(elapsedSeconds = elapsedSeconds),
        )
    }

    /**
     * records and timeline both default to a limit of 100 entries, passed through to the service.
     */
    suspend fun records(limit: Int = 100): List<FocusRecordDto> = apiService.records(limit)

    suspend fun timeline(limit: Int = 100): List<StudyTimelineDto> = apiService.timeline(limit)

    /**
     * 当前正在专注的人数。
     */
    suspend fun activeCount(): Long = apiService.activeCount().count ?: 0L
}

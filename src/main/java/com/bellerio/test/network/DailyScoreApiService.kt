package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

interface DailyScoreApiService {
    /**
     * A null date makes Retrofit leave the date query parameter out entirely.
     */
    @GET("/api/daily-score")
    suspend fun getDailyScore(@Query("date") date: String?): DailyScoreDto

    @PUT("/api/daily-score")
    suspend fun updateDailyScore(@Body request: DailyScoreUpdateRequest): DailyScoreDto

    /**
     * No request body is sent.
     */
    @POST("/api/daily-score/daily-entry")
    suspend fun dailyEntry(): DailyEntryResponse
}

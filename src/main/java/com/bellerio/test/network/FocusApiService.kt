/*
 * Retrofit suspend endpoints under /api/focus that read records, timeline, weekly report, streak
 * and active count, and that start, tick and stop a focus session. Tick and stop take a record id
 * in the path, such as the id of the FocusRecordDto returned by start, and both send a
 * FocusTickRequest body. Streak card and protection calls each return the updated StreakDto.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface FocusApiService {
    /**
     * The leading slash makes Retrofit resolve each path from the host root, not from the base
     * URL's path.
     */
    @GET("/api/focus/records")
    suspend fun records(
        @Query("limit") limit: Int = 100
    ): List<FocusRecordDto>

    @GET("/api/focus/timeline")
    suspend fun timeline(
        @Query("limit") limit: Int = 100
    ): List<StudyTimelineDto>

    /**
     * When weekStart is null, Retrofit leaves the query parameter out of the request.
     */
    @GET("/api/focus/weekly-report")
    suspend fun weeklyReport(
        @Query("weekStart") weekStart: String? = null
    ): WeeklyReportDto

    @GET("/api/focus/streak")
    suspend fun streak(): StreakDto

    @GET("/api/focus/active-count")
    suspend fun activeCount(): ActiveFocusCountDto

    @POST("/api/focus/start")
    suspend fun start(@Body request: FocusStartRequest): FocusRecordDto

    /**
     * The id fills the {id} path segment, so /api/focus/7/tick for id 7.
     */
    @POST("/api/focus/{id}/tick")
    suspend fun tick(
        @Path("id") id: Long,
        @Body request: FocusTickRequest
    ): FocusTickResponse

    @POST("/api/focus/{id}/stop")
    suspend fun stop(
        @Path("id") id: Long,
        @Body request: FocusTickRequest
    ): FocusStopResponse

    @POST("/api/focus/streak/cards/buy")
    suspend fun buyCard(): StreakDto

    @POST("/api/focus/streak/cards/vip")
    suspend fun claimVipCard(): StreakDto

    @POST("/api/focus/streak/protect")
    suspend fun protect(@Body request: StreakProtectRequest): StreakDto
}

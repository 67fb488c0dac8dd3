/*
 * Retrofit endpoints that fetch realtime and report statistics as suspend calls.
 */
package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.Query

interface StatsApiService {
    @GET("/api/stats/realtime")
    suspend fun realtime(): StatsRealtimeDto

    /**
     * When a caller omits days, Kotlin passes 30 as the days query parameter.
     */
    @GET("/api/stats/report")
    suspend fun report(@Query("days") days: Int = 30): StatsReportDto
}

/*
 * Retrofit suspend endpoints for challenges: fetch the next period, the caller's status, a board,
 * and join.
 */
package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ChallengeApiService {
    @GET("/api/challenges/next")
    suspend fun next(): ChallengePeriodDto

    @GET("/api/challenges/me")
    suspend fun me(): ChallengeMeWrapDto

    /**
     * A null periodId, the default, sends no query parameter.
     */
    @GET("/api/challenges/board")
    suspend fun board(@Query("periodId") periodId: Long? = null): ChallengePeriodDto

    @POST("/api/challenges/join")
    suspend fun join(): ChallengeMeWrapDto
}

/*
 * Declares suspend Retrofit calls to team endpoints; a non-2xx reply is thrown as an exception.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface TeamApiService {

    @GET("/api/team/my")
    suspend fun my(): MyTeamDto

    @POST("/api/team/create")
    suspend fun create(@Body body: Map<String, String>): MyTeamDto

    @POST("/api/team/join")
    suspend fun join(@Body body: Map<String, String>): MyTeamDto

    /**
     * With a Unit return, any response body is ignored.
     */
    @POST("/api/team/leave")
    suspend fun leave()

    @GET("/api/team/leaderboard")
    suspend fun leaderboard(): List<TeamRankRowDto>
}

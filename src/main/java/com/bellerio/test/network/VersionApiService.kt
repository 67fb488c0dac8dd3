/*
 * Declares suspend Retrofit calls for reading the latest app version and claiming a version
 * reward.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface VersionApiService {
    @GET("/api/app/version")
    suspend fun getLatestVersion(): AppVersionDto

    /**
     * Sends the request object as the POST body.
     */
    @POST("/api/app/version/reward")
    suspend fun claimReward(@Body request: VersionRewardRequest): VersionRewardResult
}

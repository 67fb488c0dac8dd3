/*
 * Retrofit suspend endpoints that fetch the ad configuration and post a signed reward transaction.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface AdApiService {

    @GET("/api/ad/config")
    suspend fun config(): AdConfigDto

    @POST("/api/ad/reward")
    suspend fun reward(@Body body: AdRewardRequest): AdRewardResponse
}

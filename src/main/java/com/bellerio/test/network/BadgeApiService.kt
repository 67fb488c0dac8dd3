/*
 * Declares Retrofit suspend calls for badges: fetching the caller's overview and posting seen and
 * claim requests, each decoded into its response type.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface BadgeApiService {
    @GET("/api/badges/my")
    suspend fun getMyBadges(): BadgeOverviewDto

    @POST("/api/badges/seen")
    suspend fun markSeen(@Body request: BadgeSeenRequest): BadgeSeenResponse

    @POST("/api/badges/claim")
    suspend fun claim(@Body request: BadgeClaimRequest): BadgeClaimResponse
}

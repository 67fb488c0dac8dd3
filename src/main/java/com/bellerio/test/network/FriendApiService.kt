/*
 * Declares Retrofit suspend endpoints for friends, user search, friend requests, updates,
 * blocking, removal and coin gifts. Each call suspends until the response body is converted to its
 * declared type. Paths begin with a slash, so Retrofit resolves them from the host root of the
 * base URL.
 */
package com.bellerio.test.network

import com.bellerio.test.data.model.FriendApiResult
import com.bellerio.test.data.model.FriendBlock
import com.bellerio.test.data.model.FriendCoinGiftRequest
import com.bellerio.test.data.model.FriendCoinGiftResponse
import com.bellerio.test.data.model.FriendRequestCreate
import com.bellerio.test.data.model.FriendUpdate
import com.bellerio.test.data.model.FriendUser

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface FriendApiService {
    @GET("/api/friends")
    suspend fun friends(): List<FriendUser>

    /**
     * Retrofit URL-encodes keyword as a query parameter.
     */
    @GET("/api/users/search")
    suspend fun search(@Query("keyword") keyword: String): List<FriendUser>

    @GET("/api/friends/requests")
    suspend fun requests(): List<FriendUser>

    @POST("/api/friends/requests")
    suspend fun sendRequest(@Body body: FriendRequestCreate): FriendApiResult

    @PUT("/api/friends/{userId}")
    suspend fun update(@Path("userId") userId: Long, @Body body: FriendUpdate): FriendApiResult

    /**
     * Takes a request id, not the user id that update, block, delete and giftCoins use.
     */
    @POST("/api/friends/requests/{id}/accept")
    suspend fun accept(@Path("id") id: Long): FriendApiResult

    @POST("/api/friends/requests/{id}/reject")
    suspend fun reject(@Path("id") id: Long): FriendApiResult

    @PUT("/api/friends/{userId}/block")
    suspend fun block(@Path("userId") userId: Long, @Body body: FriendBlock): FriendApiResult

    /**
     * Shares update's path; only the HTTP method tells the two apart.
     */
    @DELETE("/api/friends/{userId}")
    suspend fun delete(@Path("userId") userId: Long): FriendApiResult

    @POST("/api/friends/{userId}/gift-coins")
    suspend fun giftCoins(@Path("userId") userId: Long, @Body body: FriendCoinGiftRequest): FriendCoinGiftResponse
}

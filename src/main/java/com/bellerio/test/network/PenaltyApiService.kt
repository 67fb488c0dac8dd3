/*
 * Suspend Retrofit calls for the current user's penalty history and appeal submission; callers
 * must run them from a coroutine.
 */
package com.bellerio.test.network

import com.bellerio.test.data.model.MyPenaltiesResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 积分惩罚 / 申诉 API
 *  - GET  /api/users/me/penalties  : 我的积分惩罚历史
 *  - POST /api/users/me/appeals    : 提交申诉
 */
interface PenaltyApiService {

    /**
     * A leading slash resolves against the host root, dropping any path in the base URL.
     */
    @GET("/api/users/me/penalties")
    suspend fun myPenalties(): MyPenaltiesResponse

    @POST("/api/users/me/appeals")
    suspend fun submitAppeal(@Body request: AppealRequest): PenaltyAppealResult
}

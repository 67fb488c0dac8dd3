package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FeedbackApiService {
    /**
     * The leading slash makes Retrofit resolve from the host root and ignore any base path.
     */
    @POST("/api/feedback")
    suspend fun submit(@Body request: FeedbackSubmitRequest): FeedbackDto

    @GET("/api/feedback/my")
    suspend fun getMyFeedback(): List<FeedbackDto>
}

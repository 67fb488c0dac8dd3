/*
 * Declares suspend Retrofit calls for share status and multipart screenshot upload.
 */
package com.bellerio.test.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface ShareApiService {
    @GET("/api/share/status")
    suspend fun status(): ShareStatusDto

    @Multipart
    @POST("/api/share/screenshot")
    suspend fun uploadScreenshot(
        @Part file: MultipartBody.Part,
        @Part("platform") platform: RequestBody? = null
    ): ShareScreenshotDto
}

package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/** 活动 Retrofit 接口：活动列表、详情、参与。 */
interface ActivityApiService {
    /** 获取活动列表。 */
    @GET("/api/activities")
    suspend fun list(): List<ActivityDto>

    /** 获取活动详情。 */
    @GET("/api/activities/{id}")
    suspend fun detail(@Path("id") id: Long): ActivityDto

    /** 参与活动。 */
    @POST("/api/activities/{id}/join")
    suspend fun join(@Path("id") id: Long): ActivityDto
}

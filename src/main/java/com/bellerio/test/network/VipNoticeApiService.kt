package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.POST

/**
 * VIP 变动通知。
 */
interface VipNoticeApiService {

    /** 我的 VIP 变动通知。 */
    @GET("/api/users/me/vip-notices")
    suspend fun myVipNotices(): List<VipNoticeDto>

    /** 全部标记已读。 */
    @POST("/api/users/me/vip-notices/read")
    suspend fun markAllRead(): SimpleResult
}

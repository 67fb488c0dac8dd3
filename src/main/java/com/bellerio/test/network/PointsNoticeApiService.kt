package com.bellerio.test.network

import retrofit2.http.GET
import retrofit2.http.POST

/**
 * 积分通知 API
 *  - POST /api/notices/points/read   : 标记全部已读
 *  - GET  /api/notices/points        : 我的积分通知
 */
interface PointsNoticeApiService {

    /**
     * Takes no body; marks every points notice read at once.
     */
    @POST("/api/notices/points/read")
    suspend fun markAllRead(): SimpleResult

    /**
     * Expects a bare JSON array.
     */
    @GET("/api/notices/points")
    suspend fun myNotices(): List<PointsNoticeDto>
}

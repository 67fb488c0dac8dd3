package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

/**
 * VIP 充值相关 API。
 */
interface RechargeApiService {

    /**
     * The leading slash resolves these paths from the host root, dropping any base URL path.
     */
    @POST("/api/recharge/vip")
    suspend fun rechargeVip(@Body request: RechargeRequest): RechargeResponse

    @POST("/api/recharge/gift")
    suspend fun giftVip(@Body request: GiftVipRequest): GiftVipResponse

    @GET("/api/recharge/my")
    suspend fun getMyRecords(): List<RechargeRecordDto>
}

/*
 * Declares Retrofit suspend endpoints for the mall, covering product browsing and redemption plus
 * a lottery with spins, blind-box purchases, inventory and opening; each call must run inside a
 * coroutine.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MallApiService {
    @GET("/api/mall/products")
    suspend fun products(): List<MallProductDto>

    @GET("/api/mall/orders")
    suspend fun orders(): List<MallOrderDto>

    /**
     * The request object is written as the HTTP body by the configured converter.
     */
    @POST("/api/mall/redeem")
    suspend fun redeem(@Body request: MallRedeemRequest): MallRedeemResult

    @GET("/api/mall/lottery/prizes")
    suspend fun lotteryPrizes(): List<LotteryPrizeDto>

    @POST("/api/mall/lottery/spin")
    suspend fun lotterySpin(): LotterySpinResult

    @GET("/api/mall/lottery/records")
    suspend fun lotteryRecords(): List<LotteryRecordDto>

    /**
     * The count travels as a query parameter, not in a request body.
     */
    @POST("/api/mall/lottery/buy")
    suspend fun lotteryBuy(@Query("count") count: Int): BlindBoxBuyResult

    @POST("/api/mall/lottery/free")
    suspend fun lotteryFree(): BlindBoxFreeResult

    @GET("/api/mall/lottery/inventory")
    suspend fun lotteryInventory(): BlindBoxInventory

    @POST("/api/mall/lottery/open")
    suspend fun lotteryOpen(@Query("count") count: Int): LotteryOpenResult
}

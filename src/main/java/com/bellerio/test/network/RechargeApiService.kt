/*
 * Declares the Retrofit suspend endpoints for buying VIP, gifting VIP and listing the caller's own
 * recharge records. It also maps each record DTO into the display model. Null fields become 0 or
 * "—", amounts get a yuan sign and two decimals, and pay method and status codes become text.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import com.bellerio.test.data.model.RechargeRecord

/**
 * VIP 充值相关 API。
 */
interface RechargeApiService {

    @POST("/api/recharge/vip")
    suspend fun rechargeVip(@Body request: RechargeRequest): RechargeResponse

    @POST("/api/recharge/gift")
    suspend fun giftVip(@Body request: GiftVipRequest): GiftVipResponse

    /**
     * Returns raw DTOs; each one goes through toRecord before display.
     */
    @GET("/api/recharge/my")
    suspend fun getMyRecords(): List<RechargeRecordDto>
}

/** DTO → UI 模型（格式化金额/日期） */
fun RechargeRecordDto.toRecord(): RechargeRecord = RechargeRecord(
    id = id ?: 0,
    days = days ?: 0,
    amountText = amount?.let { "¥" + RechargeRequest.formatAmount(it) } ?: "—",
    payMethodText = when (payMethod) {
        // Uses the same codes as RechargeRequest, so codes 1 to 3 show a name; a null or any other
        // code shows "未知方式".
        RechargeRequest.PAY_METHOD_WECHAT -> "微信"
        RechargeRequest.PAY_METHOD_ALIPAY -> "支付宝"
        RechargeRequest.PAY_METHOD_APPLE_PAY -> "Apple Pay"
        else -> "未知方式"
    },
    orderNo = orderNo ?: "—",
    startDate = vipStartDate,
    endDate = vipEndDate,
    createdAt = createdAt.formatDateTime(),
    statusText = when (status) {
        // A missing status counts as success, like 1; any other value shows its number, e.g. 2
        // gives "状态2".
        null, 1 -> "成功"
        else -> "状态$status"
    }
)

/** "2026-05-16T20:30:11" → "2026-05-16 20:30" */
private fun String?.formatDateTime(): String {
    if (this.isNullOrBlank()) return "—"
    // replace changes every 'T'. Strings under 16 characters are kept whole, so "2026-05-16" stays
    // as it is.
    return this.replace('T', ' ').let { if (it.length >= 16) it.substring(0, 16) else it }
}

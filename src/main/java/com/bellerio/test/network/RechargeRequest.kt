/*
 * Request body for a VIP purchase, with the pay method defaulting to code 1. The companion's codes
 * and two-decimal, US-locale formatter are shared with the record display mapping.
 */
package com.bellerio.test.network

/** 充值请求体 */
data class RechargeRequest(
    val days: Int,
    val amount: Double,
    val payMethod: Int = PAY_METHOD_WECHAT
) {
    companion object {
        const val PAY_METHOD_WECHAT = 1
        const val PAY_METHOD_ALIPAY = 2
        const val PAY_METHOD_APPLE_PAY = 3

        /** 保留两位小数，用于金额展示 */
        fun formatAmount(value: Double): String = "%.2f".format(java.util.Locale.US, value)
    }
}

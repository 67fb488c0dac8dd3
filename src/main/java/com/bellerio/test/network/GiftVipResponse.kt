/*
 * Returns a success flag, message, recharge record, friend name and VIP expiry as a
 * java.time.LocalDate, each nullable.
 */
package com.bellerio.test.network

import java.time.LocalDate

data class GiftVipResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val record: RechargeRecordDto? = null,
    val friendName: String? = null,
    val vipExpiryDate: LocalDate? = null
)

/*
 * Response to a recharge, with optional outcome, record and VIP expiry date.
 */
package com.bellerio.test.network

import java.time.LocalDate

data class RechargeResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val record: RechargeRecordDto? = null,
    val vipExpiryDate: LocalDate? = null
)

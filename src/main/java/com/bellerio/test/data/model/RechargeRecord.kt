package com.bellerio.test.data.model

import java.time.LocalDate

/**
 * 一条充值记录。
 */
data class RechargeRecord(
    val id: Long,
    /** 会员天数。 */
    val days: Int,
    /** 金额（展示用）。 */
    val amountText: String,
    val payMethodText: String,
    val orderNo: String,
    /** 会员起始时间。 */
    val startDate: LocalDate?,
    /** 会员到期时间。 */
    val endDate: LocalDate?,
    /** 创建时间（展示用）。 */
    val createdAt: String,
    val statusText: String
)

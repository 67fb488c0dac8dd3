package com.bellerio.test.network

/** 充值记录 */
data class RechargeRecordDto(
    val id: Long? = null,
    val userId: Long? = null,
    val days: Int? = null,
    val amount: Double? = null,
    val payMethod: Int? = null,
    val orderNo: String? = null,
    val status: Int? = null,
    val vipStartDate: java.time.LocalDate? = null,
    val vipEndDate: java.time.LocalDate? = null,
    val createdAt: String? = null
)

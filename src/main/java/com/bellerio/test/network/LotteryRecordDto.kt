/*
 * Records one past lottery draw; prize fields and the timestamp may be null.
 */
package com.bellerio.test.network

data class LotteryRecordDto(
    val id: Long = 0,
    val cost: Int = 0,
    val prizeKey: String? = null,
    val prizeName: String? = null,
    val prizeValue: Int = 0,
    val createdAt: String? = null
)

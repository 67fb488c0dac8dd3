/*
 * Carries opened items plus nullable count, totals, cost, coins, box count and date.
 */
package com.bellerio.test.network

data class LotteryOpenResult(
    val success: Boolean? = null,
    val results: List<LotteryOpenItem> = emptyList(),
    val count: Int? = null,
    val totalValue: Int? = null,
    val cost: Int? = null,
    val coins: Int? = null,
    val blindBoxCount: Int? = null,
    val vipExpiryDate: String? = null
)

package com.bellerio.test.network

/**
 * Describes one prize result: key, name, integer value and text, all nullable.
 */
data class LotteryOpenItem(
    val prizeKey: String? = null,
    val prizeName: String? = null,
    val prizeValue: Int? = null,
    val effectText: String? = null
)

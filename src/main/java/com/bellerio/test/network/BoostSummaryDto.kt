/*
 * Boost summary; constructor defaults are multiplier 1.0, empty card lists and zero count.
 */
package com.bellerio.test.network

data class BoostSummaryDto(
    val activeMultiplier: Double = 1.0,
    val activeCards: List<BoostCardDto> = emptyList(),
    val unusedCards: List<BoostCardDto> = emptyList(),
    val unusedCount: Int = 0
)

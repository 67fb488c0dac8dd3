/*
 * Describes one lottery prize; every field has a default, with cost set to 10.
 */
package com.bellerio.test.network

data class LotteryPrizeDto(
    val key: String = "",
    val name: String = "",
    val value: Int = 0,
    val weight: Int = 0,
    val probability: Double = 0.0,
    val type: String = "",
    val cost: Int = 10
)

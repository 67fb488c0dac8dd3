package com.bellerio.test.network

/**
 * Pairs a rank with a value, both nullable and null by default.
 */
data class LeaderboardMyRankDto(
    val rank: Int? = null,
    val value: Int? = null
)

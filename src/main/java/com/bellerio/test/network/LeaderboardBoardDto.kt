/*
 * Holds descriptive fields for a leaderboard, all nullable strings defaulting to null.
 */
package com.bellerio.test.network

data class LeaderboardBoardDto(
    val type: String? = null,
    val metric: String? = null,
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val generatedAt: String? = null
)

/*
 * One leaderboard row; rank, totals and counts default to zero.
 */
package com.bellerio.test.network

data class TeamRankRowDto(
    val rank: Int = 0,
    val name: String? = null,
    val totalSeconds: Long = 0,
    val memberCount: Int = 0,
    val isMine: Boolean = false
)

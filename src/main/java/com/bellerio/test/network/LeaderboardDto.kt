/*
 * Bundles optional board metadata, a list of entries and a separate rank record.
 */
package com.bellerio.test.network

data class LeaderboardDto(
    val board: LeaderboardBoardDto? = null,
    val entries: List<LeaderboardEntryDto> = emptyList(),
    val myRank: LeaderboardMyRankDto? = null
)

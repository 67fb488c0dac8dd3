package com.bellerio.test.network

/**
 * Describes one ranked row; every field is nullable and defaults to null.
 */
data class LeaderboardEntryDto(
    val rank: Int? = null,
    val userId: Long? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val value: Int? = null
)

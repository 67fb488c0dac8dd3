/*
 * One ranked leaderboard row: user identity, avatar, and focus time in seconds and minutes.
 */
package com.bellerio.test.network

data class ChallengeTopDto(
    val rank: Int = 0,
    val userId: Long = 0,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val focusSeconds: Long = 0,
    val focusMinutes: Long = 0
)

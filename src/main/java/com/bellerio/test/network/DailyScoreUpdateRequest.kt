/*
 * Carries a required date string plus an optional target score and reward.
 */
package com.bellerio.test.network

data class DailyScoreUpdateRequest(
    val date: String,
    val targetScore: Int? = null,
    val reward: String? = null
)

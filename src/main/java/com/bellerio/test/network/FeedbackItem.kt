/*
 * Feedback with required fields; only adminNote may be null, unlike FeedbackDto.
 */
package com.bellerio.test.network

data class FeedbackItem(
    val id: Long,
    val content: String,
    val status: String,
    val statusText: String,
    val rewardCoins: Int,
    val adminNote: String?,
    val createdAt: String
)

/*
 * Feedback record in which every field is nullable and defaults to null, so any subset may be set.
 */
package com.bellerio.test.network

data class FeedbackDto(
    val id: Long? = null,
    val content: String? = null,
    val status: String? = null,
    val statusText: String? = null,
    val rewardDays: Int? = null,
    val rewardCoins: Int? = null,
    val adminNote: String? = null,
    val createdAt: String? = null,
    val reviewedAt: String? = null
)

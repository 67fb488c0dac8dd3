/*
 * One challenge day; injection defaults to zero, other fields are nullable.
 */
package com.bellerio.test.network

data class ChallengeDayDto(
    val date: String? = null,
    val weekday: String? = null,
    val injection: Int = 0,
    val failedCount: Int? = null,
    val aliveAfter: Int? = null,
    val totalFocusSeconds: Long? = null
)

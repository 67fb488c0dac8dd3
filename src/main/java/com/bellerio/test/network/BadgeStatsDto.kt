/*
 * Counters carried in BadgeOverviewDto.stats; each defaults to null if omitted.
 */
package com.bellerio.test.network

data class BadgeStatsDto(
  val completedTodos: Long? = null,
  val totalPoints: Int? = null,
  val focusMinutes: Long? = null,
)

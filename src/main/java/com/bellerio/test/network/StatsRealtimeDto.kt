/*
 * Realtime statistics response holding a list of periods, defaulting to an empty list.
 */
package com.bellerio.test.network

data class StatsRealtimeDto(
    val periods: List<TodoStatsDto> = emptyList()
)

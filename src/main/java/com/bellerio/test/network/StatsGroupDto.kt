/*
 * One typed statistics group: an optional summary plus a series that defaults to empty.
 */
package com.bellerio.test.network

data class StatsGroupDto(
    val type: String? = null,
    val summary: TodoStatsDto? = null,
    val series: List<TodoStatsDto> = emptyList()
)

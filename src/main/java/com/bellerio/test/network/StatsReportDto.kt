/*
 * Report response holding statistics groups, defaulting to an empty list.
 */
package com.bellerio.test.network

data class StatsReportDto(
    val groups: List<StatsGroupDto> = emptyList()
)

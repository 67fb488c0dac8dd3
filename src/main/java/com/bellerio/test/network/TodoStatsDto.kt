package com.bellerio.test.network

/**
 * Every field defaults to null, so callers must handle any missing stat.
 */
data class TodoStatsDto(
    val type: String? = null,
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val todoTotal: Int? = null,
    val todoCompleted: Int? = null,
    val todoRate: Double? = null,
    val earnedScore: Int? = null,
    val focusSeconds: Int? = null,
    val focusSessions: Int? = null,
)

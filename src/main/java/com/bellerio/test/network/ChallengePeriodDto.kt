/*
 * Holds one challenge period's figures as plain values: status text, dates as strings, point and
 * head counts, focus time, and nested top-five and per-day lists.
 */
package com.bellerio.test.network

/**
 * Every parameter has a default, so absent values read as zero, empty, false or null, and Kotlin
 * also emits a no-argument JVM constructor.
 */
data class ChallengePeriodDto(
    val id: Long = 0,
    val periodNo: String? = null,
    val name: String = "",
    val status: String = "",
    val phaseText: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val settleTime: String? = null,
    val entryPoints: Int = 0,
    val dailySeconds: Int = 0,
    val dailyMinutes: Int = 0,
    val poolTotal: Int = 0,
    val officialInjection: Int = 0,
    val entrySum: Int = 0,
    val participantCount: Int = 0,
    val aliveCount: Int = 0,
    val failedCount: Int = 0,
    val totalFocusSeconds: Long = 0,
    val top5: List<ChallengeTopDto>? = null,
    val days: List<ChallengeDayDto>? = null,
    val signupOpen: Boolean = false,
    val signupHint: String? = null
)

package com.bellerio.test.network

/**
 * 每周专注报告。
 *
 * - hasData=false：本周无专注数据；
 * - bestHour：本周最专注时段，默认 -1；betterThanPercent：超过百分之多少用户的投入时长；
 * - currentStreak：坚持天数。
 */
data class WeeklyReportDto(
    val weekStart: String? = null,
    val weekEnd: String? = null,
    val totalSeconds: Int = 0,
    val focusDays: Int = 0,
    val sessions: Int = 0,
    val bestHour: Int = -1,
    val bestHourSeconds: Int = 0,
    val betterThanPercent: Int = 0,
    val currentStreak: Int = 0,
    val cards: Int = 0,
    val hasData: Boolean = false,
    val days: List<WeeklyReportDayDto> = emptyList(),
)

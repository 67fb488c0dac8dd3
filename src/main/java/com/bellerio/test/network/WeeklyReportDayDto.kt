package com.bellerio.test.network

/** 逐日投入；minutes 为当日分钟数；focused 表示当日是否有专注。 */
data class WeeklyReportDayDto(
    val date: String? = null,
    val minutes: Int = 0,
    val focused: Boolean = false,
)

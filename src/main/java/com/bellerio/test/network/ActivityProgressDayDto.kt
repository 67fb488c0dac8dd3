package com.bellerio.test.network

/** 每日达标记录 */
data class ActivityProgressDayDto(
    val date: String? = null,
    val value: Int = 0,
    val met: Boolean = false,
    val todoCount: Int = 0,
    val focusMinutes: Int = 0,
)

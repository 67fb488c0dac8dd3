/*
 * One day of a streak record; only date is nullable, the numbers default to zero and the flags to
 * false.
 */
package com.bellerio.test.network

data class StreakDayDto(
    val date: String? = null,
    val minutes: Int = 0,
    val focused: Boolean = false,
    val protectedDay: Boolean = false,
    val canProtect: Boolean = false,
    val coins: Int = 0,
    val streakDays: Int = 0
)

/*
 * Holds a user's streak, card, coin, VIP and per-day figures; every field has a default, so
 * StreakDto() has zero counts, no VIP, no days, and card costs of 100 points or 80 coins.
 */
package com.bellerio.test.network

data class StreakDto(
    val currentStreak: Int = 0,
    val longestStreak: Int = 0,
    val cards: Int = 0,
    val vip: Boolean = false,
    val vipClaimedThisWeek: Boolean = false,
    val todayFocused: Boolean = false,
    val todayMinutes: Int = 0,
    val cardPointsCost: Int = 100,
    val cardCoinsCost: Int = 80,
    val coins: Int = 0,
    val todayCoins: Int = 0,
    val weekStreakDays: Int = 0,
    val totalPoints: Int = 0,
    val days: List<StreakDayDto> = emptyList(),
)

/*
 * Models a user's profile, points, level and VIP state as an immutable value whose derived
 * properties read the stored fields and today's date. withVipDays returns an extended copy, with
 * LocalDate.MAX marking permanent VIP.
 */
package com.bellerio.test.data.model

import java.time.LocalDate

data class User(
    val id: String,
    val username: String,
    val nickname: String = "",
    val email: String,
    val avatarUrl: String? = null,
    val registrationDate: LocalDate = LocalDate.now(),
    val bio: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    val isVip: Boolean = false,
    val vipExpiryDate: LocalDate? = null,
    val currentPoints: Int = 0,
    val totalPoints: Int = 0,
    val availablePoints: Int = 0,
    val coins: Int = 0,
    val level: Int = 1,
    val title: String? = null,
    val levelTargetPoints: Int = level * LEVEL_TARGET_FACTOR,
    val defaultDailyScore: Int = DEFAULT_DAILY_SCORE,
    val defaultReward: String = DEFAULT_DAILY_REWARD,
    val focusDurationSeconds: Int = DEFAULT_FOCUS_DURATION,
    val focusScorePerMinute: Int = DEFAULT_FOCUS_SCORE
) {
    val displayName: String
        get() = if (nickname.isBlank()) username else nickname

    val nextLevel: Int
        get() = level + 1

    /**
     * Clamped to 0..1, so 150 of 100 points gives 1f; a non-positive target gives 0f rather than
     * dividing by zero.
     */
    val levelProgress: Float
        get() = if (levelTargetPoints <= 0) 0f else (currentPoints.toFloat() / levelTargetPoints).coerceIn(0f, 1f)

    /**
     * VIP is still active on the expiry day itself.
     */
    val isActiveVip: Boolean
        get() = vipExpiryDate != null && !vipExpiryDate.isBefore(LocalDate.now())

    val isPermanentVip: Boolean
        get() = vipExpiryDate == PERMANENT_VIP_DATE

    val vipExpiryText: String
        get() = when {
            vipExpiryDate == null -> "未开通"
            isPermanentVip -> "永久"
            else -> vipExpiryDate.toString()
        }

    fun withVipDays(extraDays: Int): User {
        // Lapsed VIP restarts from today, while active VIP extends from its expiry, so adding 30
        // days to an expiry 10 days away leaves 40 days.
        val baseDate = if (!isActiveVip || isPermanentVip) LocalDate.now() else vipExpiryDate ?: LocalDate.now()
        return copy(
            vipExpiryDate = if (extraDays >= PERMANENT_LIFETIME_DAYS || isPermanentVip) {
                PERMANENT_VIP_DATE
            } else {
                baseDate.plusDays(extraDays.toLong())
            }
        )
    }

    companion object {
        const val LEVEL_TARGET_FACTOR = 100
        const val DEFAULT_DAILY_SCORE = 200
        const val DEFAULT_DAILY_REWARD = "休息一下"
        const val DEFAULT_FOCUS_DURATION = 1500
        const val DEFAULT_FOCUS_SCORE = 1
        const val PERMANENT_LIFETIME_DAYS = 99999
        val PERMANENT_VIP_DATE: LocalDate = LocalDate.MAX
    }
}

/*
 * Holds one day's score record with its target, reward and bonus state, and progress derives a 0–1
 * completion ratio from the current and target scores.
 */
package com.bellerio.test.data.model

import java.time.LocalDate

data class DailyScore(
    val id: Int = 0,
    val date: LocalDate = LocalDate.now(),
    val currentScore: Int = 0,
    val targetScore: Int = DEFAULT_TARGET_SCORE,
    val reward: String = DEFAULT_REWARD,
    val isCompleted: Boolean = false,
    /** 今日已手动修改目标分的次数。 */
    val targetEditCount: Int = 0,
    /** 今日的幸运加成分。 */
    val luckyBonus: Int = 0,
    /** 今日幸运加成是否已发放。 */
    val luckyGranted: Boolean = false,
    /** 达到目标值后奖励的分数。 */
    val goalBonus: Int = 0,
) {
    /**
     * A non-positive target yields 0, and 250 of 200 clamps to 1.
     */
    val progress: Float get() = if (targetScore <= 0) 0f else (currentScore.toFloat() / targetScore).coerceIn(0f, 1f)
    companion object {
        const val DEFAULT_TARGET_SCORE = 200
        const val DEFAULT_REWARD = "休息一下"
    }
}

/*
 * Holds a user's score record for one date; every field defaults to null, so any field missing
 * from the data stays null.
 */
package com.bellerio.test.network

import java.time.LocalDate

data class DailyScoreDto(
    val id: Int? = null,
    val userId: Int? = null,
    val scoreDate: LocalDate? = null,
    val currentScore: Int? = null,
    val targetScore: Int? = null,
    val reward: String? = null,
    val isCompleted: Boolean? = null,
    val targetEditCount: Int? = null,
    val luckyBonus: Int? = null,
    val luckyGranted: Boolean? = null,
    val goalBonus: Int? = null
)

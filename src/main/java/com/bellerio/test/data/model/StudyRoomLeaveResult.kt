/*
 * Earned and penalty points default to zero, and goalCompleted defaults to false.
 */
package com.bellerio.test.data.model

data class StudyRoomLeaveResult(
    val earnedPoints: Int = 0,
    val penaltyPoints: Int = 0,
    val goalCompleted: Boolean = false
)

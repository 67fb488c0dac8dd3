/*
 * Names a goal type; duration minutes and target points default to zero.
 */
package com.bellerio.test.data.model

data class StudyRoomGoalRequest(
    val goalType: String,
    val durationMinutes: Int = 0,
    val targetPoints: Int = 0
)

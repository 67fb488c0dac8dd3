/*
 * Describes one study room seat and its occupant; the occupant fields are nullable, while seatNo,
 * earnedPoints and learnedMinutes are non-null and default to zero.
 */
package com.bellerio.test.data.model

data class StudyRoomSeat(
    val seatNo: Int = 0,
    val userId: Long? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val durationMinutes: Int? = null,
    val goalType: String? = null,
    val targetPoints: Int? = null,
    val joinAtMillis: Long? = null,
    val earnedPoints: Int = 0,
    val learnedMinutes: Int = 0
)

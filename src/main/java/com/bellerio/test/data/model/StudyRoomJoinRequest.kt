package com.bellerio.test.data.model

/**
 * Only seatNo and durationMinutes are required; goalType defaults to "DURATION" and password to
 * null.
 */
data class StudyRoomJoinRequest(
    val seatNo: Int,
    val durationMinutes: Int,
    val goalType: String = "DURATION",
    val targetPoints: Int = 0,
    val todoIds: List<Long> = emptyList(),
    val password: String? = null
)

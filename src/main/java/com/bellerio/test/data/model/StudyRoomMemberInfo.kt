/*
 * Member profile, seat and minutes; every field is nullable and defaults to null.
 */
package com.bellerio.test.data.model

data class StudyRoomMemberInfo(
    val userId: Long? = null,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val seatNo: Int? = null,
    val durationMinutes: Int? = null,
    val learnedMinutes: Int? = null
)

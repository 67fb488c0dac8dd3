/*
 * Reports a user with a reason; both fields are required and non-null.
 */
package com.bellerio.test.data.model

data class StudyRoomReportRequest(
    val targetUserId: Long,
    val reason: String
)

/*
 * Carries one study-timeline entry; every field is nullable with a null default, so each reader
 * must handle absent values.
 */
package com.bellerio.test.network

data class StudyTimelineDto(
    val type: String? = null,
    val id: Long? = null,
    val userId: Long? = null,
    val todoIds: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val targetSeconds: Int? = null,
    val elapsedSeconds: Int? = null,
    val earnedScore: Int? = null,
    val bonusScore: Int? = null,
    val roomName: String? = null
)

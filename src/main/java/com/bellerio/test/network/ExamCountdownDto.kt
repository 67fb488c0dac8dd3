/*
 * Describes an exam countdown; every field except examDate has a non-null default.
 */
package com.bellerio.test.network

data class ExamCountdownDto(
    val id: Long = 0,
    val name: String = "",
    val examDate: String? = null,
    val daysLeft: Long = 0,
    val isUrgent: Boolean = false
)

/*
 * Holds a greeting's sender fields, content and send time, all nullable and null by default.
 */
package com.bellerio.test.data.model

data class StudyRoomGreeting(
    val userId: Long? = null,
    val nickname: String? = null,
    val content: String? = null,
    val sentAtMillis: Long? = null
)

/*
 * Holds a success flag, false unless set, and an optional message.
 */
package com.bellerio.test.network

data class StudyRoomApiResult(
    val success: Boolean = false,
    val message: String? = null,
)

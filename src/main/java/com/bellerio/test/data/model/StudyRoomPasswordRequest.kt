/*
 * Carries a study room password, which may be null, its default.
 */
package com.bellerio.test.data.model

data class StudyRoomPasswordRequest(
    val password: String? = null
)

/*
 * Wraps a single friend id, which has no default and cannot be null.
 */
package com.bellerio.test.data.model

data class StudyRoomInvite(
    val friendId: Long
)

/*
 * Pairs two user ids, each defaulting to zero when not given.
 */
package com.bellerio.test.data.model

data class StudyRoomFriendPair(
    val userAId: Long = 0,
    val userBId: Long = 0
)

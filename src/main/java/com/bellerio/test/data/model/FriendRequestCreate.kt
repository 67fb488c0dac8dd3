/*
 * Friend request to the given user id, with an optional message.
 */
package com.bellerio.test.data.model

data class FriendRequestCreate(
    val toUserId: Long,
    val message: String? = null,
)

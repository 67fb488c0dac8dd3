/*
 * Gift result with optional success, message, coin count and friend id.
 */
package com.bellerio.test.data.model

data class FriendCoinGiftResponse(
    val success: Boolean? = null,
    val message: String? = null,
    val coins: Int? = null,
    val friendId: Long? = null,
)

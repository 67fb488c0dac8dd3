/*
 * Request body carrying the coin amount to gift a friend.
 */
package com.bellerio.test.data.model

data class FriendCoinGiftRequest(
    val amount: Int,
)

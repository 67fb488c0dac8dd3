/*
 * Names a friend, day count and amount; payMethod is sent as 1 unless given.
 */
package com.bellerio.test.network

data class GiftVipRequest(
    val friendId: Long,
    val days: Int,
    val amount: Double,
    val payMethod: Int = 1
)

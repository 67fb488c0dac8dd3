/*
 * Reward report result: success flag, coins granted, optional balance, and remaining daily count.
 */
package com.bellerio.test.network

data class AdRewardResponse(
    val success: Boolean = false,
    val coins: Int = 0,
    val balance: Int? = null,
    val remainingToday: Int = 0
)

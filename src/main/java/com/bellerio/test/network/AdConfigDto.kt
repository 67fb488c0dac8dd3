package com.bellerio.test.network

/** /api/ad/config 返回 */
data class AdConfigDto(
    val enabled: Boolean = false,
    val rewardCoins: Int = 0,
    val dailyLimit: Int = 0,
    val remainingToday: Int = 0,
    val cooldownSeconds: Int = 0,
    val cooldownRemaining: Long = 0L
)

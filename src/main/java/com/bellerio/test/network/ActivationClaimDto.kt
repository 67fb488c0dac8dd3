package com.bellerio.test.network

/** 激活奖励领取结果。 */
data class ActivationClaimDto(
    val success: Boolean = false,
    val coins: Int = 0
)

package com.bellerio.test.network

/** 免费盲盒领取响应 */
data class BlindBoxFreeResult(
    val success: Boolean? = null,
    val blindBoxCount: Int? = null,
    val freeBoxClaimedToday: Boolean? = null,
    val coins: Int? = null,
)

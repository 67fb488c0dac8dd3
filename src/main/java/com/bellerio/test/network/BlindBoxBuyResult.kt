package com.bellerio.test.network

/** 盲盒购买响应 */
data class BlindBoxBuyResult(
    val success: Boolean? = null,
    val count: Int? = null,
    val cost: Int? = null,
    val coins: Int? = null,
    val blindBoxCount: Int? = null,
)

package com.bellerio.test.network

/** 盲盒库存 + 免费领取状态 */
data class BlindBoxInventory(
    val blindBoxCount: Int = 0,
    val isVip: Boolean = false,
    val freeBoxClaimedToday: Boolean = false,
    val freeBoxAvailable: Boolean = false,
)

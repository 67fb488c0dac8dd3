package com.bellerio.test.network

/** 上报广告奖励 */
data class AdRewardRequest(
    val transId: String,
    val sign: String,
)

/*
 * Screenshot upload result; every field is nullable and defaults to null.
 */
package com.bellerio.test.network

data class ShareScreenshotDto(
    val id: Long? = null,
    val status: String? = null,
    val rewardCoins: Int? = null,
    val platform: String? = null
)

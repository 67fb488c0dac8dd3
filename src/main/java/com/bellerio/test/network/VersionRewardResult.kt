/*
 * Reward claim response whose success flag and coin count both default to null.
 */
package com.bellerio.test.network

data class VersionRewardResult(
    val success: Boolean? = null,
    val coins: Int? = null
)

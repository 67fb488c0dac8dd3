/*
 * Claim result with a success flag and coin counts, all optional.
 */
package com.bellerio.test.network

data class BadgeClaimResponse(
    val success: Boolean? = null,
    val coins: Int? = null,
    val totalCoins: Int? = null
)

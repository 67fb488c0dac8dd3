/*
 * Request body for claiming badges, listing the badge codes to claim.
 */
package com.bellerio.test.network

data class BadgeClaimRequest(
    val codes: List<String>
)

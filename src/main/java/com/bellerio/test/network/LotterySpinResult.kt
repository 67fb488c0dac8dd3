/*
 * Outcome of one lottery spin; every field is nullable, so absent values, success included, need
 * handling.
 */
package com.bellerio.test.network

data class LotterySpinResult(
    val success: Boolean? = null,
    val prizeKey: String? = null,
    val prizeName: String? = null,
    val prizeValue: Int? = null,
    val effectText: String? = null,
    val cost: Int? = null,
    val coins: Int? = null,
    val vipExpiryDate: String? = null
)

/*
 * Every field is nullable with a null default, so each may be absent.
 */
package com.bellerio.test.network

data class MallRedeemResult(
    val success: Boolean? = null,
    val message: String? = null,
    val orderId: Long? = null,
    val coins: Int? = null,
    val availablePoints: Int? = null,
    val vipExpiryDate: String? = null
)

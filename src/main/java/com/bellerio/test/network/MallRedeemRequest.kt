/*
 * Wraps a single product id, the only field this request carries.
 */
package com.bellerio.test.network

data class MallRedeemRequest(
    val productId: Long
)

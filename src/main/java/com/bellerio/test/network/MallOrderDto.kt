/*
 * Describes one mall order; vipDays is nullable, while ids and points default to zero.
 */
package com.bellerio.test.network

data class MallOrderDto(
    val id: Long = 0,
    val productId: Long = 0,
    val productName: String? = null,
    val type: String? = null,
    val points: Int = 0,
    val vipDays: Int? = null,
    val status: String? = null,
    val createdAt: String? = null
)

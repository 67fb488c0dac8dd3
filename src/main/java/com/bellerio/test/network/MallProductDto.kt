/*
 * Holds one mall item; every field has a default, so any property left out becomes zero, empty
 * text or null.
 */
package com.bellerio.test.network

data class MallProductDto(
    val id: Long = 0,
    val name: String = "",
    val subtitle: String? = null,
    val type: String = "",
    val points: Int = 0,
    val coins: Int = 0,
    val vipDays: Int? = null,
    val boostMultiplier: Double? = null,
    val boostDays: Int? = null,
    val stock: Int? = null,
    val status: String? = null,
    val sort: Int? = null
) {
    /**
     * Named values for type, which stays a plain String and so can hold other values too.
     */
    companion object {
        const val TYPE_VIP = "VIP"
        const val TYPE_BOOST_CARD = "BOOST_CARD"
        const val TYPE_STREAK_CARD = "STREAK_CARD"
    }
}

/*
 * Holds one VIP change notice from the server; every field has a default, so absent values become
 * null (or 0 for id).
 */
package com.bellerio.test.network

/** VIP 变动通知；type ∈ GRANT / REMOVE，source ∈ MALL / ADMIN / LOTTERY。 */
data class VipNoticeDto(
    val id: Long = 0L,
    val type: String? = null,
    val days: Int? = null,
    val expireDate: String? = null,
    val source: String? = null,
    val createdAt: String? = null,
) {
    /**
     * Nothing here checks type or source against these strings.
     */
    companion object {
        const val TYPE_GRANT = "GRANT"
        const val TYPE_REMOVE = "REMOVE"
        const val SOURCE_MALL = "MALL"
        const val SOURCE_ADMIN = "ADMIN"
        const val SOURCE_LOTTERY = "LOTTERY"
    }
}

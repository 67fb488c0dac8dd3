/*
 * Models one boost card, using defaults for absent fields, derives its active flag from the status
 * string, and formats the multiplier as display text.
 */
package com.bellerio.test.network

/** 单张加速卡 */
data class BoostCardDto(
    val id: Long = 0L,
    val name: String = "",
    val multiplier: Double = 1.5,
    val durationDays: Int = 1,
    /** UNUSED / ACTIVE / EXPIRED */
    val status: String = "UNUSED",
    val source: String? = null,
    val activatedAt: String? = null,
    val expireAt: String? = null,
) {
    val isActive: Boolean get() = status == STATUS_ACTIVE
    /**
     * Whole multipliers drop the decimal, so 2.0 gives "2倍" while 1.5 keeps "1.5倍".
     */
    val multiplierText: String
        get() = if (multiplier == multiplier.toLong().toDouble()) "${multiplier.toLong()}倍" else "${multiplier}倍"

    companion object {
        const val STATUS_UNUSED = "UNUSED"
        const val STATUS_ACTIVE = "ACTIVE"
        const val STATUS_EXPIRED = "EXPIRED"
    }
}

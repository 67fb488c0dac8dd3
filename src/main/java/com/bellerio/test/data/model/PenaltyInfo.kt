/*
 * Holds one active penalty and derives a display end time from the raw endAt string.
 */
package com.bellerio.test.data.model

/** 当前有效处罚。 */
data class PenaltyInfo(
    val id: Long = 0,
    val type: String = "",
    val typeText: String = "",
    val endAt: String? = null,
    val permanent: Boolean = false,
    val reason: String? = null,
    val createdAt: String? = null
) {
    /**
     * Swaps T for a space and keeps the first 16 characters; a null endAt shows 永久 regardless of
     * permanent.
     */
    val endAtText: String
        get() = endAt?.replace('T', ' ')?.take(16) ?: "永久"
}

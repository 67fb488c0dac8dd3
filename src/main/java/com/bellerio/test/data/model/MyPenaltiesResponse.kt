/*
 * Wraps a user's penalty list together with the state of their latest appeal.
 */
package com.bellerio.test.data.model

data class MyPenaltiesResponse(
    val penalties: List<PenaltyInfo> = emptyList(),
    val hasPendingAppeal: Boolean = false,
    val latestAppealStatus: String? = null,
    val latestAppealReply: String? = null,
    val latestAppealAt: String? = null
) {
    val hasActivePenalty: Boolean
        get() = penalties.isNotEmpty()

    /**
     * Joins each penalty's type text with "、"; an empty list gives an empty string.
     */
    fun penaltySummary(): String =
        penalties.joinToString("、") { it.typeText }
}

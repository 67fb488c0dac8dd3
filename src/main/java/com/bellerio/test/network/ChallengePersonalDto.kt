/*
 * Holds one personal challenge record tied to a period by periodId, with defaults of zero, empty,
 * false or null and focus time kept both as seconds and as minutes.
 */
package com.bellerio.test.network

data class ChallengePersonalDto(
    val periodId: Long = 0,
    val name: String = "",
    val joined: Boolean = false,
    val status: String? = null,
    val entryPoints: Int = 0,
    val rewardPoints: Int = 0,
    val failedDate: String? = null,
    val focusSeconds: Long = 0,
    val focusMinutes: Long = 0
)

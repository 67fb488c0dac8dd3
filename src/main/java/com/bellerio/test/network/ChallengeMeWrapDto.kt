/*
 * Returned by me and join: periods, personal entries, signup state and entry points.
 */
package com.bellerio.test.network

data class ChallengeMeWrapDto(
    val current: ChallengePeriodDto? = null,
    val next: ChallengePeriodDto? = null,
    val me: ChallengeMeDto? = null,
    val signupOpen: Boolean = false,
    val signupHint: String? = null,
    val entryPoints: Int = 0
)

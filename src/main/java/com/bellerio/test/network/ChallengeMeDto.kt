/*
 * Personal challenge entries for current and next periods, both nullable.
 */
package com.bellerio.test.network

data class ChallengeMeDto(
    val current: ChallengePersonalDto? = null,
    val next: ChallengePersonalDto? = null
)

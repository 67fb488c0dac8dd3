/*
 * Holds a points count and a token value together as one immutable record.
 */
package com.bellerio.test.viewmodel

data class LuckyCelebration(
    val points: Int,
    val token: Long,
)

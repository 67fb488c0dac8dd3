/*
 * Holds one coin-burst command; its sequence keeps repeated equal bursts distinct.
 */
package com.bellerio.test.viewmodel

data class BadgeCoinBurst(
    val coins: Int,
    val particleCount: Int,
    val sequence: Int = 0
)

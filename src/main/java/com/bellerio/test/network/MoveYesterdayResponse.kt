/*
 * Holds one count, moved, which defaults to 0 when it is not set.
 */
package com.bellerio.test.network

data class MoveYesterdayResponse(
    val moved: Int = 0
)

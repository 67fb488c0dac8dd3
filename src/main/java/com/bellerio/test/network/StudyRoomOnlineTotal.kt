/*
 * Wraps the single count returned by the online-total endpoint, defaulting to 0.
 */
package com.bellerio.test.network

data class StudyRoomOnlineTotal(
    val onlineTotal: Int = 0,
)

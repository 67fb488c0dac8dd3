/*
 * Holds an integer total score and reward, both zero when omitted.
 */
package com.bellerio.test.data.model

data class StudyRoomCloseResult(
    val totalScore: Int = 0,
    val reward: Int = 0
)

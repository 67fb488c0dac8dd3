/*
 * Ranking entry; numeric fields default to zero, while nickname and avatar default to null.
 */
package com.bellerio.test.data.model

data class StudyRoomRankingItem(
    val userId: Long = 0L,
    val nickname: String? = null,
    val avatarUrl: String? = null,
    val score: Int = 0,
    val learnedMinutes: Int = 0
)

/*
 * Holds one immutable view of a study room for the current user: the room, its seats and members,
 * slot and study timers, the user's goal, points and remaining quotas, greetings and friend pairs.
 */
package com.bellerio.test.data.model

/**
 * Every parameter has a default, so StudyRoomSnapshot() builds an empty state with null optionals,
 * empty lists and zero counters. Updates can go through copy() to change only some fields.
 */
data class StudyRoomSnapshot(
    val room: StudyRoom? = null,
    val seats: List<StudyRoomSeat> = emptyList(),
    val mySeatNo: Int? = null,
    val onlineCount: Int = 0,
    val slotRemainingSeconds: Long? = null,
    val slotHeadcount: Int? = null,
    val slotScore: Int? = null,
    val studyRemainingSeconds: Long? = null,
    val myGoalType: String? = null,
    val myDurationMinutes: Int? = null,
    val myTargetPoints: Int? = null,
    val myEarnedPoints: Int = 0,
    // 目标开始时的已得积分基线与开始时间（毫秒）
    val myGoalStartEarnedPoints: Int = 0,
    val myGoalStartMillis: Long? = null,
    val myRoomScore: Int = 0,
    val myTodoIds: List<Long> = emptyList(),
    val canCloseRoom: Boolean = false,
    val learnedMinutes: Int = 0,
    val nextSettleSeconds: Long? = null,
    val members: List<StudyRoomMemberInfo> = emptyList(),
    val greetings: List<StudyRoomGreeting> = emptyList(),
    val myGreeted: Boolean = false,
    val myGreetRemaining: Int? = null,
    val mySwitchRemaining: Int? = null,
    val myDailyGreetRemaining: Int? = null,
    val friendPairs: List<StudyRoomFriendPair> = emptyList(),
    val roomTotalScore: Int = 0
)

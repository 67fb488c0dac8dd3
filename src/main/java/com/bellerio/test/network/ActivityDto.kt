package com.bellerio.test.network

/** 活动 DTO：含类型、阶段、参与状态、进度、奖池等。 */
data class ActivityDto(
    val id: Long = 0L,
    val title: String = "",
    val subtitle: String? = null,
    val description: String? = null,
    val type: String = "",
    val typeLabel: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val rewardPoints: Int = 0,
    val requiredSeconds: Int = 0,
    val requiredTodoCount: Int = 0,
    val requiredDays: Int = 0,
    val entryPoints: Int = 0,
    val poolMode: String? = null,
    val poolFixedPoints: Int = 0,
    val participantCount: Int = 0,
    val settled: Boolean = false,
    val poolTotal: Int = 0,
    val officialInjection: Int = 0,
    val myPoolShare: Int? = null,
    val phase: String = "NOT_STARTED",
    val joined: Boolean = false,
    val myStatus: String? = null,
    val myRewardPoints: Int = 0,
    val canJoin: Boolean = false,
    val joinHint: String? = null,
    val progress: List<ActivityProgressDayDto>? = null,
    val progressText: String? = null
)

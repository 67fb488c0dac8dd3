package com.bellerio.test.network

// 我的小队
data class MyTeamDto(
    val joined: Boolean = false,
    val team: TeamInfoDto? = null,
    val members: List<TeamMemberDto> = emptyList(),
    val totalSeconds: Long = 0,
    val rank: Int = 0,
    val totalTeams: Int = 0,
    val weekStart: String? = null
)

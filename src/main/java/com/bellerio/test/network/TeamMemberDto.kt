/*
 * One team member; weekSeconds and both flags default to zero and false.
 */
package com.bellerio.test.network

data class TeamMemberDto(
    val userId: Long? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val weekSeconds: Long = 0,
    val isOwner: Boolean = false,
    val isMe: Boolean = false
)

/*
 * Team summary; only memberCount is non-null, and it defaults to zero.
 */
package com.bellerio.test.network

data class TeamInfoDto(
    val id: Long? = null,
    val name: String? = null,
    val inviteCode: String? = null,
    val ownerId: Long? = null,
    val memberCount: Int = 0
)

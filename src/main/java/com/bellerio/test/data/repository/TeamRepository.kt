/*
 * Passes team calls straight to the team API. create and join send their single value as a
 * one-entry map keyed name or inviteCode, and leave discards whatever the call returns. No method
 * catches errors.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.network.MyTeamDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.TeamApiService
import com.bellerio.test.network.TeamRankRowDto

class TeamRepository(
    private val api: TeamApiService = NetworkModule.teamApiService
) {

    suspend fun my(): MyTeamDto = api.my()

    suspend fun create(name: String): MyTeamDto = api.create(mapOf("name" to name))

    suspend fun join(inviteCode: String): MyTeamDto = api.join(mapOf("inviteCode" to inviteCode))

    suspend fun leave() {
        api.leave()
    }

    suspend fun leaderboard(): List<TeamRankRowDto> = api.leaderboard()
}

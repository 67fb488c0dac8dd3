// Teams (小队): create one, join by invite code, leave, and the weekly board.
//
// Rules:
// - A user is in at most one team. A team has a name of TEAM_NAME_MIN..TEAM_NAME_MAX characters,
//   at most TEAM_MAX_MEMBERS members and a TEAM_CODE_LENGTH-character invite code (letters and
//   digits, upper case); its creator is the owner.
// - When the owner leaves, the member who joined first becomes owner; the last one out ends the team.
// - A member's week is the seconds of their focus records (focus and study room) started since this
//   Monday; a team's week is its members' sum. The board ranks teams by it, older teams first on a
//   tie. No weekly prizes are paid here.
package backend

import java.time.DayOfWeek
import java.time.LocalDateTime
import java.time.temporal.TemporalAdjusters

const val TEAM_NAME_MIN = 2
const val TEAM_NAME_MAX = 12
const val TEAM_MAX_MEMBERS = 5
const val TEAM_CODE_LENGTH = 6

class TeamRec(val id: Long, val name: String, val inviteCode: String, var ownerId: Int, val createdAt: LocalDateTime = now()) {
    /** Member ids in the order they joined. */
    val members = mutableListOf<Int>()
}

class TeamData {
    val teams = mutableListOf<TeamRec>()
    fun teamOf(userId: Int): TeamRec? = teams.firstOrNull { userId in it.members }
}

val State.teams: TeamData get() = part { TeamData() }

internal fun Backend.installTeams() {
    val data = state.teams
    val codeChars = ('A'..'Z') + ('0'..'9')

    fun weekStart() = today().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    fun weekSeconds(userId: Int): Long = state.focus
        .filter { it.userId == userId && !it.startTime.toLocalDate().isBefore(weekStart()) }
        .sumOf { it.elapsedSeconds.toLong() }
    fun teamSeconds(team: TeamRec): Long = team.members.sumOf(::weekSeconds)
    fun board(): List<TeamRec> = data.teams.sortedWith(compareByDescending<TeamRec> { teamSeconds(it) }.thenBy { it.id })

    fun myTeam(me: UserRec): Map<String, Any?> {
        val team = data.teamOf(me.id) ?: return mapOf("joined" to false, "totalTeams" to data.teams.size, "weekStart" to weekStart().toString())
        return mapOf(
            "joined" to true,
            "team" to mapOf("id" to team.id, "name" to team.name, "inviteCode" to team.inviteCode,
                "ownerId" to team.ownerId.toLong(), "memberCount" to team.members.size),
            "members" to team.members.mapNotNull(state::user).sortedByDescending { weekSeconds(it.id) }.map {
                mapOf("userId" to it.id.toLong(), "nickname" to it.nickname, "avatar" to it.avatarUrl,
                    "weekSeconds" to weekSeconds(it.id), "isOwner" to (it.id == team.ownerId), "isMe" to (it.id == me.id))
            },
            "totalSeconds" to teamSeconds(team),
            "rank" to board().indexOf(team) + 1,
            "totalTeams" to data.teams.size,
            "weekStart" to weekStart().toString(),
        )
    }

    get("/api/team/my") { call -> myTeam(call.user) }

    get("/api/team/leaderboard") { call ->
        val me = call.user
        board().mapIndexed { i, team ->
            mapOf("rank" to i + 1, "name" to team.name, "totalSeconds" to teamSeconds(team),
                "memberCount" to team.members.size, "isMine" to (me.id in team.members))
        }
    }

    post("/api/team/create") { call ->
        val me = call.user
        val name = call.required("name", "请填写小队名称")
        if (name.length !in TEAM_NAME_MIN..TEAM_NAME_MAX) throw ApiError(400, "小队名称需 $TEAM_NAME_MIN~$TEAM_NAME_MAX 个字")
        if (data.teamOf(me.id) != null) throw ApiError(409, "你已经在一个小队里了")
        var code: String
        do code = (1..TEAM_CODE_LENGTH).map { codeChars.random() }.joinToString("") while (data.teams.any { it.inviteCode == code })
        data.teams += TeamRec(state.newId(), name, code, me.id).also { it.members += me.id }
        myTeam(me)
    }

    post("/api/team/join") { call ->
        val me = call.user
        val code = call.str("inviteCode")?.trim()?.uppercase().orEmpty()
        val team = data.teams.firstOrNull { it.inviteCode == code } ?: throw ApiError(404, "邀请码无效")
        if (data.teamOf(me.id) != null) throw ApiError(409, "你已经在一个小队里了")
        if (team.members.size >= TEAM_MAX_MEMBERS) throw ApiError(409, "小队已满员")
        team.members += me.id
        myTeam(me)
    }

    post("/api/team/leave") { call ->
        val me = call.user
        val team = data.teamOf(me.id) ?: throw ApiError(400, "你还没有加入小队")
        team.members -= me.id
        if (team.members.isEmpty()) data.teams -= team
        else if (team.ownerId == me.id) team.ownerId = team.members.first()
        null
    }
}

// Penalties (limits on study-room features) and appeals against them.
//
// Rules:
// - Only an operator puts a penalty on an account: the console command
//   `penalize USER TYPE MINUTES|forever [REASON...]`, or
//   another part through State.addPenalty. A penalty is active until its end; "forever" has none.
// - GET /api/users/me/penalties lists the active ones and the state of the latest appeal.
// - An appeal needs an active penalty and a text of at most APPEAL_MAX_LENGTH characters, and only
//   one appeal may be pending. The operator answers it with `appeal USER approve|reject [REPLY...]`:
//   approval lifts the account's active penalties, rejection keeps them and shows the reply.
package backend

import java.time.LocalDateTime

const val APPEAL_MAX_LENGTH = 300

/** Known penalty types and how the app names them; any other type is shown as given. */
val PENALTY_TYPES = mapOf(
    "ROOM_ENTER" to "禁止进入自习室",
    "ROOM_CREATE" to "禁止创建自习室",
    "ROOM_GREET" to "禁止在自习室打招呼",
)

class PenaltyRec(
    val id: Long, val userId: Int, val type: String, val endAt: LocalDateTime?, val reason: String?,
    val createdAt: LocalDateTime = now(), var lifted: Boolean = false,
) {
    val active: Boolean get() = !lifted && (endAt == null || endAt.isAfter(now()))
}

class AppealRec(
    val id: Long, val userId: Int, val content: String, var status: String = "PENDING", var reply: String? = null,
    val createdAt: LocalDateTime = now(),
)

class PenaltyData {
    val penalties = mutableListOf<PenaltyRec>()
    val appeals = mutableListOf<AppealRec>()
}

val State.penalties: PenaltyData get() = part { PenaltyData() }

fun State.activePenalties(user: UserRec): List<PenaltyRec> = penalties.penalties.filter { it.userId == user.id && it.active }

/** Puts a penalty on [user]: [minutes] from now, or without end when null. */
fun State.addPenalty(user: UserRec, type: String, minutes: Long?, reason: String?): PenaltyRec =
    PenaltyRec(newId(), user.id, type, minutes?.let { now().plusMinutes(it) }, reason).also { penalties.penalties += it }

internal fun Backend.installPenalties() {
    fun account(name: String?): UserRec =
        name?.let { state.userByName(it) ?: it.toIntOrNull()?.let(state::user) } ?: throw IllegalArgumentException("no such user: $name")

    get("/api/users/me/penalties") { call ->
        val user = call.user
        val latest = state.penalties.appeals.lastOrNull { it.userId == user.id }
        mapOf(
            "penalties" to state.activePenalties(user).map {
                mapOf(
                    "id" to it.id, "type" to it.type, "typeText" to (PENALTY_TYPES[it.type] ?: it.type),
                    "endAt" to it.endAt?.iso(), "permanent" to (it.endAt == null), "reason" to it.reason,
                    "createdAt" to it.createdAt.iso(),
                )
            },
            "hasPendingAppeal" to (latest?.status == "PENDING"),
            "latestAppealStatus" to latest?.status,
            "latestAppealReply" to latest?.reply,
            "latestAppealAt" to latest?.createdAt?.iso(),
        )
    }

    post("/api/users/me/appeals") { call ->
        val user = call.user
        val content = call.required("content", "请填写申诉理由")
        if (content.length > APPEAL_MAX_LENGTH) throw ApiError(400, "申诉理由最多 $APPEAL_MAX_LENGTH 字")
        if (state.activePenalties(user).isEmpty()) throw ApiError(400, "当前没有需要申诉的处罚")
        if (state.penalties.appeals.any { it.userId == user.id && it.status == "PENDING" }) {
            throw ApiError(409, "你的申诉正在处理中，请勿重复提交")
        }
        val appeal = AppealRec(state.newId(), user.id, content).also { state.penalties.appeals += it }
        log("appeal from ${user.username}: $content")
        mapOf("id" to appeal.id, "status" to appeal.status, "message" to "申诉已提交")
    }

    command("penalize") { args ->
        val user = account(args.getOrNull(0))
        val type = args.getOrNull(1) ?: return@command "usage: penalize USER TYPE MINUTES|forever [REASON...]"
        val minutes = args.getOrNull(2).let { if (it == "forever") null else it?.toLongOrNull() ?: return@command "MINUTES must be a number or forever" }
        val p = state.addPenalty(user, type, minutes, args.drop(3).joinToString(" ").ifBlank { null })
        "penalty ${p.id} on ${user.username}: $type until ${p.endAt?.iso() ?: "forever"}"
    }

    command("appeal") { args ->
        val user = account(args.getOrNull(0))
        val appeal = state.penalties.appeals.lastOrNull { it.userId == user.id && it.status == "PENDING" }
            ?: return@command "${user.username} has no pending appeal"
        when (args.getOrNull(1)) {
            "approve" -> state.activePenalties(user).forEach { it.lifted = true }
            "reject" -> {}
            else -> return@command "usage: appeal USER approve|reject [REPLY...]"
        }
        appeal.status = if (args[1] == "approve") "APPROVED" else "REJECTED"
        appeal.reply = args.drop(2).joinToString(" ").ifBlank { null }
        "appeal ${appeal.id} of ${user.username}: ${appeal.status}"
    }
}

// Feedback: a user submits suggestions and sees their own, with the review and its reward.
//
// Rules:
// - The content is trimmed, required and at most FEEDBACK_MAX_LENGTH characters; it starts PENDING.
// - A person reviews it on the console: `feedback-review ID approved|adopted|rejected [bonus] [note]`.
//   APPROVED pays FEEDBACK_APPROVED_COINS coins; ADOPTED pays those plus a bonus of
//   FEEDBACK_ADOPTED_BONUS (or the given bonus: 1000 or 1500); REJECTED pays nothing. An entry is
//   reviewed once.
package backend

import java.time.LocalDateTime

const val FEEDBACK_MAX_LENGTH = 1000
const val FEEDBACK_APPROVED_COINS = 500
const val FEEDBACK_ADOPTED_BONUS = 1000

class FeedbackRec(
    val id: Long, val userId: Int, val content: String, val createdAt: LocalDateTime = now(),
    var status: String = "PENDING", var rewardCoins: Int = 0, var adminNote: String? = null,
    var reviewedAt: LocalDateTime? = null,
)

class FeedbackData {
    val entries = mutableListOf<FeedbackRec>()
}

val State.feedback: FeedbackData get() = part { FeedbackData() }

private val STATUS_TEXT = mapOf("PENDING" to "审核中", "APPROVED" to "已通过", "ADOPTED" to "已采纳", "REJECTED" to "未通过")

internal fun Backend.installFeedback() {
    val data = state.feedback

    fun dto(f: FeedbackRec) = mapOf(
        "id" to f.id, "content" to f.content, "status" to f.status, "statusText" to STATUS_TEXT[f.status],
        "rewardCoins" to f.rewardCoins, "adminNote" to f.adminNote, "createdAt" to f.createdAt.iso(),
        "reviewedAt" to f.reviewedAt?.iso(),
    )

    post("/api/feedback") { call ->
        val user = call.user
        val content = call.required("content", "请先填写建议内容")
        if (content.length > FEEDBACK_MAX_LENGTH) throw ApiError(400, "建议内容最多 $FEEDBACK_MAX_LENGTH 字")
        val rec = FeedbackRec(state.newId(), user.id, content)
        data.entries += rec
        log("feedback ${rec.id} from ${user.username}: $content")
        dto(rec)
    }

    get("/api/feedback/my") { call ->
        val user = call.user
        data.entries.filter { it.userId == user.id }.sortedByDescending { it.id }.map(::dto)
    }

    command("feedback-review") { args ->
        val rec = args.getOrNull(0)?.toLongOrNull()?.let { id -> data.entries.firstOrNull { it.id == id } }
            ?: return@command "usage: feedback-review ID approved|adopted|rejected [bonus] [note]"
        if (rec.status != "PENDING") return@command "feedback ${rec.id} is already ${rec.status}"
        val status = args.getOrNull(1)?.uppercase()?.takeIf { it in STATUS_TEXT && it != "PENDING" }
            ?: return@command "status must be approved, adopted or rejected"
        val bonus = args.getOrNull(2)?.toIntOrNull()
        val note = args.drop(if (bonus != null) 3 else 2).joinToString(" ").takeIf { it.isNotBlank() }
        val coins = when (status) {
            "APPROVED" -> FEEDBACK_APPROVED_COINS
            "ADOPTED" -> FEEDBACK_APPROVED_COINS + (bonus ?: FEEDBACK_ADOPTED_BONUS)
            else -> 0
        }
        rec.status = status
        rec.rewardCoins = coins
        rec.adminNote = note
        rec.reviewedAt = now()
        val user = state.user(rec.userId)
        if (user != null && coins > 0) {
            state.addCoins(user, coins, "FEEDBACK", "建议奖励", "你的建议${STATUS_TEXT[status]}，奖励 $coins 金币")
        }
        "feedback ${rec.id}: $status, $coins coins"
    }
}

// Share: each user's invite code and link, downloads through it, and the share screenshot review.
//
// Rules:
// - A user's invite code (6 letters and digits) is made when first asked for; the link is this
//   server's /s/CODE. A download through it (console `share-download CODE`) gives the sharer
//   DOWNLOAD_REWARD_DAYS VIP days.
// - A screenshot (at most MAX_SCREENSHOT_BYTES) waits as PENDING for a person's review (console
//   `share-review USERNAME approve|reject`); approval gives SCREENSHOT_REWARD_DAYS VIP days and
//   SCREENSHOT_REWARD_COINS coins. A new upload replaces a pending or rejected one; after
//   approval no more are taken.
package backend

import java.time.LocalDateTime
import kotlin.random.Random

const val DOWNLOAD_REWARD_DAYS = 3
const val SCREENSHOT_REWARD_DAYS = 7
const val SCREENSHOT_REWARD_COINS = 50
const val MAX_SCREENSHOT_BYTES = 5 * 1024 * 1024

private class ScreenshotRec(val id: Long, val platform: String, val at: LocalDateTime, var status: String = "PENDING")

private class ShareData {
    val codes = mutableMapOf<Int, String>()
    val downloads = mutableMapOf<Int, Int>()
    val screenshots = mutableMapOf<Int, ScreenshotRec>()
}

internal fun Backend.installShare() {
    val data = state.part { ShareData() }

    fun code(user: UserRec) = data.codes.getOrPut(user.id) {
        generateSequence { List(6) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") }
            .first { it !in data.codes.values }
    }

    get("/api/share/status") { call ->
        val user = call.user
        val shot = data.screenshots[user.id]
        val approved = shot?.status == "APPROVED"
        val downloads = data.downloads[user.id] ?: 0
        mapOf(
            "code" to code(user),
            "link" to "$url/s/${code(user)}",
            "shareRewardDays" to downloads * DOWNLOAD_REWARD_DAYS + if (approved) SCREENSHOT_REWARD_DAYS else 0,
            "shareRewardCoins" to if (approved) SCREENSHOT_REWARD_COINS else 0,
            "shareDownloadCount" to downloads,
            "screenshotStatus" to shot?.status,
            "screenshotRewardDays" to SCREENSHOT_REWARD_DAYS,
            "screenshotRewardCoins" to SCREENSHOT_REWARD_COINS,
            "screenshotSubmittedAt" to shot?.at?.iso(),
        )
    }

    post("/api/share/screenshot") { call ->
        val user = call.user
        val file = call.parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: throw ApiError(400, "请先选择截图")
        if (file.bytes.size > MAX_SCREENSHOT_BYTES) throw ApiError(413, "截图不能超过 5MB")
        if (data.screenshots[user.id]?.status == "APPROVED") throw ApiError(400, "分享截图已审核通过")
        val platform = call.parts["platform"]?.bytes?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() } ?: "其他"
        val shot = ScreenshotRec(state.newId(), platform, now())
        data.screenshots[user.id] = shot
        log("share screenshot from ${user.username}: $platform, ${file.bytes.size} bytes (share-review ${user.username} approve|reject)")
        mapOf("id" to shot.id, "status" to shot.status, "rewardCoins" to SCREENSHOT_REWARD_COINS, "platform" to platform)
    }

    command("share-review") { args ->
        val user = args.getOrNull(0)?.let(state::userByName) ?: return@command "usage: share-review USERNAME approve|reject"
        val shot = data.screenshots[user.id]?.takeIf { it.status == "PENDING" } ?: return@command "no pending screenshot"
        when (args.getOrNull(1)) {
            "approve" -> {
                shot.status = "APPROVED"
                state.grantVip(user, SCREENSHOT_REWARD_DAYS, "SHARE")
                state.addCoins(user, SCREENSHOT_REWARD_COINS, "SHARE", "分享奖励", "分享截图审核通过")
            }
            "reject" -> shot.status = "REJECTED"
            else -> return@command "usage: share-review USERNAME approve|reject"
        }
        "${user.username}: ${shot.status}"
    }

    command("share-download") { args ->
        val code = args.getOrNull(0)?.uppercase()
        val userId = data.codes.entries.firstOrNull { it.value == code }?.key ?: return@command "unknown invite code"
        val user = state.user(userId)!!
        data.downloads.merge(userId, 1, Int::plus)
        state.grantVip(user, DOWNLOAD_REWARD_DAYS, "SHARE")
        "${user.username}: ${data.downloads[userId]} downloads"
    }
}

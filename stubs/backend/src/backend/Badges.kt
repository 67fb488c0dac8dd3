// Badges: unlocked from what the stand-in holds (completed todos, total points, focus and
// study-room minutes), each with a coin reward.
//
// Rules:
// - BADGES below are all the badges; one unlocks when its stat reaches the threshold, at the
//   first GET /api/badges/my after that.
// - An unlocked badge stays pending (and "seen" false) until its coins are claimed; a claim pays
//   each pending badge's rewardCoins once.
package backend

import java.time.LocalDateTime

class BadgeDef(
    val code: String, val category: String, val name: String, val description: String,
    val threshold: Int, val rewardCoins: Int,
)

val BADGES = listOf(
    BadgeDef("todo_1", "TODO", "初出茅庐", "完成 1 个待办", 1, 20),
    BadgeDef("todo_10", "TODO", "小有所成", "完成 10 个待办", 10, 50),
    BadgeDef("todo_50", "TODO", "待办达人", "完成 50 个待办", 50, 100),
    BadgeDef("todo_200", "TODO", "执行大师", "完成 200 个待办", 200, 200),
    BadgeDef("focus_60", "FOCUS", "专注入门", "累计专注 60 分钟", 60, 30),
    BadgeDef("focus_600", "FOCUS", "心流体验", "累计专注 600 分钟", 600, 80),
    BadgeDef("focus_3000", "FOCUS", "专注大师", "累计专注 3000 分钟", 3000, 200),
    BadgeDef("points_100", "POINTS", "积分新星", "累计获得 100 积分", 100, 20),
    BadgeDef("points_1000", "POINTS", "积分能手", "累计获得 1000 积分", 1000, 80),
    BadgeDef("points_10000", "POINTS", "积分王者", "累计获得 10000 积分", 10000, 300),
)

private class BadgeData {
    val unlocked = mutableMapOf<Pair<Int, String>, LocalDateTime>()
    val claimed = mutableSetOf<Pair<Int, String>>()
}

internal fun Backend.installBadges() {
    val data = state.part { BadgeData() }

    fun stats(user: UserRec): Map<String, Long> = mapOf(
        "TODO" to state.todos.count { it.userId == user.id && it.isCompleted }.toLong(),
        "POINTS" to user.totalPoints.toLong(),
        "FOCUS" to state.focus.filter { it.userId == user.id }.sumOf { it.elapsedSeconds.toLong() } / 60,
    )

    get("/api/badges/my") { call ->
        val user = call.user
        val stats = stats(user)
        val badges = BADGES.map { b ->
            val key = user.id to b.code
            val value = stats.getValue(b.category)
            if (value >= b.threshold) data.unlocked.getOrPut(key) { now() }
            mapOf(
                "code" to b.code, "category" to b.category, "name" to b.name, "description" to b.description,
                "threshold" to b.threshold, "iconKey" to b.category.lowercase(), "unlocked" to (key in data.unlocked),
                "unlockedAt" to data.unlocked[key]?.iso(), "seen" to (key in data.claimed),
                "progress" to (value.toDouble() / b.threshold).coerceAtMost(1.0), "rewardCoins" to b.rewardCoins,
            )
        }
        val pending = BADGES.map { it.code }.filter { (user.id to it) in data.unlocked && (user.id to it) !in data.claimed }
        mapOf(
            "level" to user.level,
            "stats" to mapOf("completedTodos" to stats["TODO"], "totalPoints" to user.totalPoints, "focusMinutes" to stats["FOCUS"]),
            "summary" to mapOf("unlocked" to badges.count { it["unlocked"] == true }, "total" to BADGES.size, "pending" to pending.size),
            "badges" to badges,
            "pending" to pending,
            "coins" to user.coins,
        )
    }

    post("/api/badges/claim") { call ->
        val user = call.user
        val codes = call.element("codes")?.asJsonArray?.map { it.asString }.orEmpty()
        val paid = BADGES.filter { b ->
            val key = user.id to b.code
            b.code in codes && key in data.unlocked && data.claimed.add(key)
        }
        val coins = paid.sumOf { it.rewardCoins }
        if (coins > 0) state.addCoins(user, coins, "BADGE", "勋章奖励", "解锁 ${paid.size} 枚新勋章")
        mapOf("success" to true, "coins" to coins, "totalCoins" to user.coins)
    }
}

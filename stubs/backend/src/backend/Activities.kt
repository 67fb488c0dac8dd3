// Activities, the weekly focus challenge and the rewarded-ad config.
//
// Rules:
// - Activities run over the current week (Monday to Sunday); ACTIVITIES lists them. A day counts
//   for a focus activity when the day's focus (focus sessions and study-room time) reaches
//   requiredSeconds, for a todo activity when requiredTodoCount todos were completed that day. A
//   joined user whose counted days reach requiredDays has completed it; one who can no longer reach
//   them has failed.
// - Joining is open until the week ends; an entry fee (entryPoints) is taken from the user's total
//   (spendable) points, not from the day's score. A FIXED activity pays its rewardPoints once, when
//   the user completes it. A SHARED one pools the entries and its officialInjection for the
//   finishers to share at the week's end; the stand-in shows each finisher's share, it does not
//   settle.
// - The challenge: a period is a calendar week. Signing up is for next week's period and costs
//   CHALLENGE_ENTRY_POINTS points (taken as above); the pool is the entries plus
//   CHALLENGE_DAILY_INJECTION official points for each day started. A participant must focus
//   CHALLENGE_DAILY_MINUTES minutes every day; a finished day short of it fails them. The survivors
//   share the pool at the end (shown as their rewardPoints; the stand-in does not settle).
// - Rewarded ads: the config offers AD_REWARD_COINS coins, AD_DAILY_LIMIT times a day with
//   AD_COOLDOWN_SECONDS between views. The app's ad manager never shows an ad, so none is claimed.
package backend

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters

const val CHALLENGE_ENTRY_POINTS = 20
const val CHALLENGE_DAILY_INJECTION = 100
const val CHALLENGE_DAILY_MINUTES = 60
const val AD_REWARD_COINS = 20
const val AD_DAILY_LIMIT = 5
const val AD_COOLDOWN_SECONDS = 30

private class ActivityDef(
    val id: Long, val title: String, val subtitle: String, val description: String,
    val type: String, val typeLabel: String, val requiredDays: Int,
    val requiredSeconds: Int = 0, val requiredTodoCount: Int = 0, val entryPoints: Int = 0,
    val poolMode: String, val rewardPoints: Int = 0, val officialInjection: Int = 0,
)

private val ACTIVITIES = listOf(
    ActivityDef(
        1, "专注打卡周", "每天专注 30 分钟", "本周任意 5 天，每天专注满 30 分钟即完成，完成即得 100 积分。",
        "FOCUS", "专注打卡", requiredDays = 5, requiredSeconds = 1800, poolMode = "FIXED", rewardPoints = 100,
    ),
    ActivityDef(
        2, "待办清单挑战", "每天完成 3 个待办", "报名 10 积分。本周任意 4 天，每天完成 3 个待办即达标，达标者周末平分奖池（报名积分 + 官方注入 200）。",
        "TODO", "待办挑战", requiredDays = 4, requiredTodoCount = 3, entryPoints = 10, poolMode = "SHARED",
        officialInjection = 200,
    ),
)

private val WEEKDAYS = listOf("周一", "周二", "周三", "周四", "周五", "周六", "周日")

/** Who joined what: activities by (id, week's Monday), challenge periods by their Monday. */
class ActivityData {
    val joined = mutableMapOf<Pair<Long, LocalDate>, MutableSet<Int>>()
    val rewarded = mutableSetOf<Triple<Long, LocalDate, Int>>()
    val challengeSignups = mutableMapOf<LocalDate, MutableSet<Int>>()
}

val State.activities: ActivityData get() = part { ActivityData() }

private fun weekStart(date: LocalDate = today()): LocalDate = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))


private fun State.todosCompleted(userId: Int, date: LocalDate): Int =
    todos.count { it.userId == userId && it.isCompleted && it.completedAt?.toLocalDate() == date }

internal fun Backend.installActivities() {
    val data = state.activities

    fun def(id: Long) = ACTIVITIES.firstOrNull { it.id == id } ?: throw ApiError(404, "活动不存在")

    /** The week's days of [userId] for [a]: (date, value, met), value in minutes or todos. */
    fun days(a: ActivityDef, userId: Int, monday: LocalDate) = (0L..6L).map { monday.plusDays(it) }.map { date ->
        val seconds = state.focusSeconds(userId, date)
        val todos = state.todosCompleted(userId, date)
        val met = if (a.type == "FOCUS") seconds >= a.requiredSeconds else todos >= a.requiredTodoCount
        mapOf(
            "date" to date.toString(), "value" to if (a.type == "FOCUS") seconds / 60 else todos, "met" to met,
            "todoCount" to todos, "focusMinutes" to seconds / 60,
        )
    }

    fun status(a: ActivityDef, userId: Int, monday: LocalDate): String {
        val progress = days(a, userId, monday)
        val met = progress.count { it["met"] == true }
        // 今天未达标的话今天仍可算上
        val open = progress.count { val d = LocalDate.parse(it["date"] as String); d.isAfter(today()) || (d == today() && it["met"] != true) }
        return when {
            met >= a.requiredDays -> "COMPLETED"
            met + open < a.requiredDays -> "FAILED"
            else -> "ONGOING"
        }
    }

    fun dto(a: ActivityDef, user: UserRec?): Map<String, Any?> {
        val monday = weekStart()
        val sunday = monday.plusDays(6)
        val joined = data.joined.getOrPut(a.id to monday) { mutableSetOf() }
        val finishers = joined.count { status(a, it, monday) == "COMPLETED" }
        val isJoined = user != null && user.id in joined
        val myStatus = if (isJoined) status(a, user!!.id, monday) else null
        val rewardKey = Triple(a.id, monday, user?.id ?: 0)
        if (myStatus == "COMPLETED" && a.poolMode == "FIXED" && data.rewarded.add(rewardKey)) {
            state.addPoints(user!!, a.rewardPoints, "ACTIVITY")
        }
        val poolTotal = if (a.poolMode == "SHARED") a.officialInjection + a.entryPoints * joined.size else 0
        val ended = today().isAfter(sunday)
        val progress = user?.let { days(a, it.id, monday) }
        return mapOf(
            "id" to a.id, "title" to a.title, "subtitle" to a.subtitle, "description" to a.description,
            "type" to a.type, "typeLabel" to a.typeLabel,
            "startTime" to monday.atStartOfDay().iso(), "endTime" to sunday.atTime(23, 59, 59).iso(),
            "rewardPoints" to a.rewardPoints, "requiredSeconds" to a.requiredSeconds,
            "requiredTodoCount" to a.requiredTodoCount, "requiredDays" to a.requiredDays,
            "entryPoints" to a.entryPoints, "poolMode" to a.poolMode,
            "poolFixedPoints" to if (a.poolMode == "FIXED") a.rewardPoints else 0,
            "participantCount" to joined.size, "settled" to false, "poolTotal" to poolTotal,
            "officialInjection" to a.officialInjection,
            "myPoolShare" to if (a.poolMode == "SHARED" && myStatus == "COMPLETED") poolTotal / finishers else null,
            "phase" to if (ended) "ENDED" else "ONGOING",
            "joined" to isJoined, "myStatus" to myStatus,
            "myRewardPoints" to if (rewardKey in data.rewarded) a.rewardPoints else 0,
            "canJoin" to (user != null && !isJoined && !ended),
            "joinHint" to when {
                user == null -> "登录后可报名"
                isJoined -> "已报名"
                ended -> "活动已结束"
                a.entryPoints > 0 -> "报名需 ${a.entryPoints} 积分"
                else -> "免费报名"
            },
            "progress" to progress,
            "progressText" to progress?.let { p -> "已达标 ${p.count { it["met"] == true }} / ${a.requiredDays} 天" },
        )
    }

    get("/api/activities") { call -> ACTIVITIES.map { dto(it, call.userOrNull) } }

    get("/api/activities/{id}") { call -> dto(def(call.pathLong("id")), call.userOrNull) }

    post("/api/activities/{id}/join") { call ->
        val user = call.user
        val a = def(call.pathLong("id"))
        val joined = data.joined.getOrPut(a.id to weekStart()) { mutableSetOf() }
        if (user.id in joined) throw ApiError(400, "已报名该活动")
        if (user.totalPoints < a.entryPoints) throw ApiError(400, "积分不足，报名需要 ${a.entryPoints} 积分")
        user.totalPoints -= a.entryPoints
        joined += user.id
        dto(a, user)
    }

    // ---- 挑战赛 ----

    /** The day a participant failed: the first finished day of the period short of the goal. */
    fun failedDate(userId: Int, monday: LocalDate): LocalDate? = (0L..6L).map { monday.plusDays(it) }
        .firstOrNull { it.isBefore(today()) && state.focusSeconds(userId, it) < CHALLENGE_DAILY_MINUTES * 60 }

    fun periodFocus(userId: Int, monday: LocalDate): Int =
        (0L..6L).map { monday.plusDays(it) }.filter { !it.isAfter(today()) }.sumOf { state.focusSeconds(userId, it) }

    fun period(monday: LocalDate): Map<String, Any?> {
        val sunday = monday.plusDays(6)
        val people = data.challengeSignups[monday].orEmpty()
        val started = when {
            monday.isAfter(today()) -> 0
            sunday.isBefore(today()) -> 7
            else -> (today().toEpochDay() - monday.toEpochDay() + 1).toInt()
        }
        val status = when {
            started == 0 -> "SIGNUP"
            sunday.isBefore(today()) -> "ENDED"
            else -> "RUNNING"
        }
        val failed = people.associateWith { failedDate(it, monday) }
        val injection = CHALLENGE_DAILY_INJECTION * started
        val entrySum = CHALLENGE_ENTRY_POINTS * people.size
        val weekNo = "%d-W%02d".format(monday.get(IsoFields.WEEK_BASED_YEAR), monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR))
        return mapOf(
            "id" to monday.toEpochDay(), "periodNo" to weekNo, "name" to "专注挑战赛 $weekNo", "status" to status,
            "phaseText" to when (status) {
                "SIGNUP" -> "报名中，${monday} 开赛"
                "RUNNING" -> "进行中 · 第 $started 天"
                else -> "已结束"
            },
            "startDate" to monday.toString(), "endDate" to sunday.toString(),
            "settleTime" to sunday.plusDays(1).atStartOfDay().iso(),
            "entryPoints" to CHALLENGE_ENTRY_POINTS, "dailySeconds" to CHALLENGE_DAILY_MINUTES * 60,
            "dailyMinutes" to CHALLENGE_DAILY_MINUTES, "poolTotal" to injection + entrySum,
            "officialInjection" to injection, "entrySum" to entrySum, "participantCount" to people.size,
            "aliveCount" to failed.count { it.value == null }, "failedCount" to failed.count { it.value != null },
            "totalFocusSeconds" to people.sumOf { periodFocus(it, monday) },
            "top5" to people.sortedByDescending { periodFocus(it, monday) }.take(5).mapIndexed { i, id ->
                val u = state.user(id)
                val seconds = periodFocus(id, monday)
                mapOf(
                    "rank" to i + 1, "userId" to id, "nickname" to u?.nickname, "avatarUrl" to u?.avatarUrl,
                    "focusSeconds" to seconds, "focusMinutes" to seconds / 60,
                )
            },
            "days" to (0L..6L).map { monday.plusDays(it) }.map { date ->
                val finished = date.isBefore(today())
                mapOf(
                    "date" to date.toString(), "weekday" to WEEKDAYS[date.dayOfWeek.value - 1],
                    "injection" to if (date.isAfter(today())) 0 else CHALLENGE_DAILY_INJECTION,
                    "failedCount" to if (finished) failed.count { it.value == date } else null,
                    "aliveAfter" to if (finished) failed.count { it.value == null || it.value!!.isAfter(date) } else null,
                    "totalFocusSeconds" to if (date.isAfter(today())) null else people.sumOf { state.focusSeconds(it, date) },
                )
            },
            "signupOpen" to (status == "SIGNUP"),
            "signupHint" to if (status == "SIGNUP") "报名费 $CHALLENGE_ENTRY_POINTS 积分，${monday} 开赛前截止" else "本期已开赛，可报名下一期",
        )
    }

    fun personal(monday: LocalDate, user: UserRec): Map<String, Any?> {
        val p = period(monday)
        val joined = user.id in data.challengeSignups[monday].orEmpty()
        val failed = if (joined) failedDate(user.id, monday) else null
        val seconds = if (joined) periodFocus(user.id, monday) else 0
        val alive = p["aliveCount"] as Int
        return mapOf(
            "periodId" to p["id"], "name" to p["name"], "joined" to joined,
            "status" to when {
                !joined -> null
                p["status"] == "SIGNUP" -> "SIGNED_UP"
                failed != null -> "FAILED"
                else -> "ALIVE"
            },
            "entryPoints" to if (joined) CHALLENGE_ENTRY_POINTS else 0,
            "rewardPoints" to if (joined && failed == null && p["status"] != "SIGNUP") (p["poolTotal"] as Int) / alive else 0,
            "failedDate" to failed?.toString(), "focusSeconds" to seconds, "focusMinutes" to seconds / 60,
        )
    }

    fun me(user: UserRec): Map<String, Any?> {
        val next = weekStart().plusWeeks(1)
        val signedUp = user.id in data.challengeSignups[next].orEmpty()
        return mapOf(
            "current" to period(weekStart()), "next" to period(next),
            "me" to mapOf("current" to personal(weekStart(), user), "next" to personal(next, user)),
            "signupOpen" to !signedUp,
            "signupHint" to if (signedUp) "已报名下一期，开赛后每天专注 $CHALLENGE_DAILY_MINUTES 分钟" else "报名费 $CHALLENGE_ENTRY_POINTS 积分",
            "entryPoints" to CHALLENGE_ENTRY_POINTS,
        )
    }

    get("/api/challenges/board") { call ->
        val monday = call.q("periodId")?.toLongOrNull()?.let { LocalDate.ofEpochDay(it) } ?: weekStart()
        if (monday.dayOfWeek != DayOfWeek.MONDAY) throw ApiError(404, "挑战赛不存在")
        period(monday)
    }

    get("/api/challenges/next") { period(weekStart().plusWeeks(1)) }

    get("/api/challenges/me") { call -> me(call.user) }

    post("/api/challenges/join") { call ->
        val user = call.user
        val people = data.challengeSignups.getOrPut(weekStart().plusWeeks(1)) { mutableSetOf() }
        if (user.id in people) throw ApiError(400, "已报名下一期")
        if (user.totalPoints < CHALLENGE_ENTRY_POINTS) throw ApiError(400, "积分不足，报名需要 $CHALLENGE_ENTRY_POINTS 积分")
        user.totalPoints -= CHALLENGE_ENTRY_POINTS
        people += user.id
        me(user)
    }

    // ---- 激励广告 ----

    get("/api/ad/config") {
        mapOf(
            "enabled" to true, "rewardCoins" to AD_REWARD_COINS, "dailyLimit" to AD_DAILY_LIMIT,
            "remainingToday" to AD_DAILY_LIMIT, "cooldownSeconds" to AD_COOLDOWN_SECONDS, "cooldownRemaining" to 0,
        )
    }
}

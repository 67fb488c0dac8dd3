// Focus sessions, the focus streak and its cards, the weekly report, the active-focus count, the
// study-room online count and the background-sound library (/audio/).
//
// Rules:
// - A focus session has a target of 0 (count-up) or MIN_TARGET_SECONDS..MAX_TARGET_SECONDS, and
//   may link only the user's own todos. Starting one ends the user's session still open.
// - A session claims at most the seconds since its start (and a countdown at most its target).
//   Each full SLOT_SECONDS of it pays SLOT_SECONDS / 60 * POINTS_PER_MINUTE points, times the
//   active boost card's multiplier, into the day; a tick or stop that reports a slot already paid
//   pays nothing for it. A tick or stop of a session that has ended answers 409.
// - A countdown that reaches its target gets a bonus at its stop of one point per
//   BONUS_MINUTES_PER_POINT minutes of target, times the boost; a count-up session gets none.
// - Active: open sessions heard from (start or tick) in the last ACTIVE_WINDOW_SECONDS. Online in
//   study rooms: users with an open study-room record.
// - A day is lit when the user's focus and study-room time that day reaches LIGHT_MINUTES, or a
//   streak card protected it. The streak is the run of lit days up to today (or yesterday while
//   today is not lit). The first time today is lit, the user gets STREAK_COINS_PER_DAY coins times
//   the streak (at most STREAK_COIN_DAYS) times a random 1..STREAK_COIN_LUCK.
// - A card protects a missed day among the PROTECT_DAYS days before today. A card costs
//   CARD_COINS coins (the mall also sells them); a VIP claims one free card a week.
// - The weekly report covers Monday to Sunday; "better than" is the share of the other users with
//   less focus time that week.
// - The sound library is AUDIO_TRACKS, small WAV files made at start, with their sha256.
package backend

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.math.PI
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

const val MIN_TARGET_SECONDS = 60
const val MAX_TARGET_SECONDS = 5 * 3600
const val SLOT_SECONDS = 300
const val POINTS_PER_MINUTE = 1
const val BONUS_MINUTES_PER_POINT = 5
const val ACTIVE_WINDOW_SECONDS = 180L
const val LIGHT_MINUTES = 10
const val STREAK_COINS_PER_DAY = 20
const val STREAK_COIN_DAYS = 7
const val STREAK_COIN_LUCK = 3
const val PROTECT_DAYS = 7
const val CARD_COINS = 80

class FocusData {
    /** Record id → last start or tick. */
    val lastSeen = mutableMapOf<Long, LocalDateTime>()
    /** Record id → slots paid. */
    val paidSlots = mutableMapOf<Long, Int>()
    val protectedDays = mutableSetOf<Pair<Int, LocalDate>>()
    /** (user, day) → streak coins given that day. */
    val streakCoins = mutableMapOf<Pair<Int, LocalDate>, Int>()
    /** User → Monday of the week of their last VIP card. */
    val vipCardWeeks = mutableMapOf<Int, LocalDate>()
}

val State.focusData: FocusData get() = part { FocusData() }

/** Seconds of focus and study-room time the user started on a day. */
fun State.focusSeconds(userId: Int, date: LocalDate): Int =
    focus.filter { it.userId == userId && it.startTime.toLocalDate() == date }.sumOf { it.elapsedSeconds }

fun State.isLit(userId: Int, date: LocalDate): Boolean =
    focusSeconds(userId, date) >= LIGHT_MINUTES * 60 || (userId to date) in focusData.protectedDays

/** The run of lit days ending on [date]. */
fun State.streakOn(userId: Int, date: LocalDate): Int {
    var day = date
    var n = 0
    while (isLit(userId, day)) {
        n++
        day = day.minusDays(1)
    }
    return n
}

fun State.currentStreak(userId: Int): Int =
    if (isLit(userId, today())) streakOn(userId, today()) else streakOn(userId, today().minusDays(1))

private fun State.canProtect(userId: Int, date: LocalDate): Boolean =
    date.isBefore(today()) && !date.isBefore(today().minusDays(PROTECT_DAYS.toLong())) && !isLit(userId, date)

private fun State.cards(user: UserRec): Int = mall.streakCards[user.id] ?: 0

/** Gives today's streak coins once, when today is lit. */
private fun State.rewardStreak(user: UserRec) {
    val key = user.id to today()
    if (key in focusData.streakCoins || !isLit(user.id, today())) return
    val streak = streakOn(user.id, today())
    val coins = STREAK_COINS_PER_DAY * streak.coerceAtMost(STREAK_COIN_DAYS) * Random.nextInt(1, STREAK_COIN_LUCK + 1)
    focusData.streakCoins[key] = coins
    addCoins(user, coins, "STREAK", "连续专注奖励", "连续专注 $streak 天，获得 $coins 金币")
}

/** The streak as the app's StreakDto reads it. */
fun State.streakDto(user: UserRec): Map<String, Any?> {
    rewardStreak(user)
    val monday = today().with(DayOfWeek.MONDAY)
    val week = (0L..6L).map { monday.plusDays(it) }
    val days = week.map { d ->
        val minutes = focusSeconds(user.id, d) / 60
        val protectedDay = (user.id to d) in focusData.protectedDays
        mapOf(
            "date" to d.toString(), "minutes" to minutes, "focused" to (minutes >= LIGHT_MINUTES),
            "protectedDay" to protectedDay, "canProtect" to canProtect(user.id, d),
            "coins" to (focusData.streakCoins[user.id to d] ?: 0), "streakDays" to streakOn(user.id, d),
        )
    }
    // The longest run, from the user's first focus (or protected) day on.
    val first = (focus.filter { it.userId == user.id }.map { it.startTime.toLocalDate() } +
        focusData.protectedDays.filter { it.first == user.id }.map { it.second }).minOrNull() ?: today()
    var longest = 0
    var run = 0
    var day = first
    while (!day.isAfter(today())) {
        run = if (isLit(user.id, day)) run + 1 else 0
        longest = maxOf(longest, run)
        day = day.plusDays(1)
    }
    val todayMinutes = focusSeconds(user.id, today()) / 60
    val current = currentStreak(user.id)
    return mapOf(
        "currentStreak" to current, "longestStreak" to longest, "cards" to cards(user), "vip" to user.isVip,
        "vipClaimedThisWeek" to (focusData.vipCardWeeks[user.id] == monday),
        "todayFocused" to (todayMinutes >= LIGHT_MINUTES), "todayMinutes" to todayMinutes,
        "cardCoinsCost" to CARD_COINS, "coins" to user.coins,
        "todayCoins" to (focusData.streakCoins[user.id to today()] ?: 0),
        // The run of lit days this week that reaches today or yesterday.
        "weekStreakDays" to current.coerceAtMost(week.count { !it.isAfter(today()) }),
        "totalPoints" to user.totalPoints, "days" to days,
    )
}

private fun recordJson(r: FocusRec): Map<String, Any?> = mapOf(
    "id" to r.id, "userId" to r.userId, "todoIds" to r.todoIds, "startTime" to r.startTime.iso(),
    "endTime" to r.endTime?.iso(), "targetSeconds" to r.targetSeconds, "elapsedSeconds" to r.elapsedSeconds,
    "earnedScore" to r.earnedScore, "bonusScore" to r.bonusScore,
)

private class AudioTrack(val id: String, val title: String, val seconds: Int, val sample: (Int) -> Double) {
    val file = "$id.wav"
    val bytes: ByteArray = wav(seconds, sample)
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

private const val AUDIO_RATE = 8000

/** 16-bit mono PCM at AUDIO_RATE; [sample] gives -1..1 for sample i. */
private fun wav(seconds: Int, sample: (Int) -> Double): ByteArray {
    val n = seconds * AUDIO_RATE
    val out = ByteArrayOutputStream()
    fun int(v: Int, size: Int) = repeat(size) { out.write((v shr (8 * it)) and 0xFF) }
    out.write("RIFF".toByteArray()); int(36 + n * 2, 4); out.write("WAVEfmt ".toByteArray())
    int(16, 4); int(1, 2); int(1, 2); int(AUDIO_RATE, 4); int(AUDIO_RATE * 2, 4); int(2, 2); int(16, 2)
    out.write("data".toByteArray()); int(n * 2, 4)
    for (i in 0 until n) int((sample(i).coerceIn(-1.0, 1.0) * 12000).toInt(), 2)
    return out.toByteArray()
}

private val AUDIO_TRACKS: List<AudioTrack> = run {
    // java.util.Random: kotlin.random.Random at class load would probe android.os.Build before
    // Robolectric is up.
    val rain = java.util.Random(7)
    var brown = 0.0
    val brook = java.util.Random(11)
    listOf(
        AudioTrack("rain", "细雨", 3) { (rain.nextDouble() - 0.5) * 1.2 },
        AudioTrack("brook", "溪流", 3) {
            brown = (brown + (brook.nextDouble() - 0.5) * 0.16).coerceIn(-1.0, 1.0)
            brown
        },
        AudioTrack("bowl", "颂钵", 2) { i -> sin(2 * PI * 220 * i / AUDIO_RATE) * 0.5 * (1 - i.toDouble() / (2 * AUDIO_RATE)) },
    )
}

internal fun Backend.installFocus() {
    val data = state.focusData

    fun Call.session(): Pair<UserRec, FocusRec> {
        val user = user
        val id = pathLong("id")
        val rec = state.focus.firstOrNull { it.id == id && it.userId == user.id && it.type == "focus" }
            ?: throw ApiError(404, "专注记录不存在")
        if (rec.endTime != null) throw ApiError(409, "本次专注已结束")
        return user to rec
    }

    /** Records the reported time (within its limits) and pays the new slots; answers the points. */
    fun settle(user: UserRec, rec: FocusRec, reported: Int?): Int {
        val claimed = (reported ?: throw ApiError(400, "参数错误")).coerceAtLeast(0)
        var allowed = Duration.between(rec.startTime, now()).seconds.toInt()
        if (rec.targetSeconds > 0) allowed = allowed.coerceAtMost(rec.targetSeconds)
        rec.elapsedSeconds = maxOf(rec.elapsedSeconds, claimed.coerceAtMost(allowed))
        val slots = rec.elapsedSeconds / SLOT_SECONDS
        val paid = data.paidSlots[rec.id] ?: 0
        if (slots <= paid) return 0
        data.paidSlots[rec.id] = slots
        val points = ((slots - paid) * SLOT_SECONDS / 60 * POINTS_PER_MINUTE * state.boostMultiplier(user)).roundToInt()
        state.addPoints(user, points, "focus")
        rec.earnedScore += points
        state.checkGoal(user)
        return points
    }

    post("/api/focus/start") { call ->
        val user = call.user
        val target = call.int("targetSeconds") ?: 1500
        if (target != 0 && target !in MIN_TARGET_SECONDS..MAX_TARGET_SECONDS) throw ApiError(400, "专注时长无效")
        val todoIds = call.element("todoIds")?.asJsonArray?.map { it.asInt }.orEmpty()
        if (todoIds.any { id -> state.todos.none { it.id == id && it.userId == user.id } }) {
            throw ApiError(404, "关联的待办不存在")
        }
        state.focus.filter { it.userId == user.id && it.type == "focus" && it.endTime == null }.forEach { it.endTime = now() }
        val rec = FocusRec(state.newId(), user.id, todoIds.joinToString(","), now(), target)
        state.focus += rec
        data.lastSeen[rec.id] = rec.startTime
        recordJson(rec)
    }

    post("/api/focus/{id}/tick") { call ->
        val (user, rec) = call.session()
        val gained = settle(user, rec, call.int("elapsedSeconds"))
        data.lastSeen[rec.id] = now()
        mapOf("record" to recordJson(rec), "user" to state.userDto(user), "dailyScore" to state.dailyScoreDto(user), "gained" to gained)
    }

    post("/api/focus/{id}/stop") { call ->
        val (user, rec) = call.session()
        settle(user, rec, call.int("elapsedSeconds"))
        rec.endTime = now()
        data.lastSeen.remove(rec.id)
        val reached = rec.targetSeconds > 0 && rec.elapsedSeconds >= rec.targetSeconds
        val bonus = if (!reached) 0 else (rec.targetSeconds / 60 / BONUS_MINUTES_PER_POINT * state.boostMultiplier(user)).roundToInt()
        if (bonus > 0) {
            rec.bonusScore = bonus
            state.addPoints(user, bonus, "focus_bonus")
            state.checkGoal(user)
        }
        mapOf(
            "record" to recordJson(rec), "bonus" to bonus, "totalEarned" to rec.earnedScore + bonus,
            "user" to state.userDto(user), "dailyScore" to state.dailyScoreDto(user),
        )
    }

    get("/api/focus/timeline") { call ->
        val user = call.user
        state.focus.filter { it.userId == user.id }
            .sortedWith(compareByDescending<FocusRec> { it.startTime }.thenByDescending { it.id })
            .take(call.qInt("limit") ?: 100)
            .map { recordJson(it) + mapOf("type" to it.type, "roomName" to it.roomName) }
    }

    get("/api/focus/active-count") { _ ->
        val since = now().minusSeconds(ACTIVE_WINDOW_SECONDS)
        val active = state.focus.filter { it.type == "focus" && it.endTime == null && !(data.lastSeen[it.id] ?: it.startTime).isBefore(since) }
        mapOf("count" to active.map { it.userId }.distinct().size.toLong())
    }

    get("/api/focus/streak") { call -> state.streakDto(call.user) }

    post("/api/focus/streak/protect") { call ->
        val user = call.user
        val date = runCatching { LocalDate.parse(call.required("date", "请选择要补签的日期")) }
            .getOrElse { throw ApiError(400, "日期格式错误") }
        if (!state.canProtect(user.id, date)) throw ApiError(400, "这一天不能补签")
        if (state.cards(user) <= 0) throw ApiError(400, "补签卡不足")
        state.mall.streakCards[user.id] = state.cards(user) - 1
        data.protectedDays += user.id to date
        state.streakDto(user)
    }

    post("/api/focus/streak/cards/vip") { call ->
        val user = call.user
        val monday = today().with(DayOfWeek.MONDAY)
        if (!user.isVip) throw ApiError(403, "开通会员后每周可免费领取补签卡")
        if (data.vipCardWeeks[user.id] == monday) throw ApiError(409, "本周已领取")
        data.vipCardWeeks[user.id] = monday
        state.mall.streakCards[user.id] = state.cards(user) + 1
        state.streakDto(user)
    }

    post("/api/focus/streak/cards/buy") { call ->
        val user = call.user
        if (user.coins < CARD_COINS) throw ApiError(400, "金币不足，兑换补签卡需要 $CARD_COINS 金币")
        state.addCoins(user, -CARD_COINS)
        state.mall.streakCards[user.id] = state.cards(user) + 1
        state.streakDto(user)
    }

    get("/api/focus/weekly-report") { call ->
        val user = call.user
        val start = (call.q("weekStart")?.let { runCatching { LocalDate.parse(it) }.getOrElse { throw ApiError(400, "日期格式错误") } } ?: today())
            .with(DayOfWeek.MONDAY)
        val week = (0L..6L).map { start.plusDays(it) }
        fun weekRecs(userId: Int) = state.focus.filter { it.userId == userId && it.startTime.toLocalDate() in week }
        val recs = weekRecs(user.id)
        val total = recs.sumOf { it.elapsedSeconds }
        val best = recs.groupBy { it.startTime.hour }.mapValues { (_, r) -> r.sumOf { it.elapsedSeconds } }.maxByOrNull { it.value }
        val days = week.map { d ->
            val minutes = state.focusSeconds(user.id, d) / 60
            mapOf("date" to d.toString(), "minutes" to minutes, "focused" to (minutes >= LIGHT_MINUTES))
        }
        val others = state.users.filter { it.id != user.id }.map { u -> weekRecs(u.id).sumOf { it.elapsedSeconds } }
        val focusDays = days.count { it["focused"] == true }
        mapOf(
            "weekStart" to start.toString(), "weekEnd" to start.plusDays(6).toString(), "totalSeconds" to total,
            "focusDays" to focusDays, "sessions" to recs.size, "bestHour" to (best?.key ?: -1),
            "bestHourSeconds" to (best?.value ?: 0),
            "betterThanPercent" to if (others.isEmpty()) 0 else others.count { it < total } * 100 / others.size,
            "currentStreak" to state.currentStreak(user.id), "cards" to state.cards(user),
            "hasData" to (focusDays > 0), "days" to days,
        )
    }

    get("/audio/manifest.json") { _ ->
        val tracks = AUDIO_TRACKS.map {
            mapOf("id" to it.id, "title" to it.title, "url" to it.file, "bytes" to it.bytes.size, "sha256" to it.sha256, "durationSec" to it.seconds)
        }
        RawBody(gson.toJson(mapOf("version" to 1, "tracks" to tracks)).toByteArray(), "application/json; charset=utf-8")
    }

    get("/audio/{file}") { call ->
        val track = AUDIO_TRACKS.firstOrNull { it.file == call.path("file") } ?: throw ApiError(404, "音频不存在")
        RawBody(track.bytes, "audio/wav")
    }
}

// The stand-in backend's shared state: accounts, the points and coins ledger, VIP, notices, todos,
// the day's goal and focus sessions. Every part (Accounts.kt, Todos.kt, ...) reads and writes it.
//
// Rules kept here:
// - A new account starts at level 1 with NEW_USER_COINS coins (the register gift) and no VIP.
// - Points: every point earned (a todo completed, a focus minute, a bonus) goes to the day's
//   ledger and to the user's total; level N needs N * LEVEL_FACTOR points, and the points left over
//   carry to the next level. Points taken back (a todo un-completed) leave the ledger the same way.
// - The day's score is the sum of that day's ledger.
// - VIP is an expiry date; granting days extends an active VIP, else starts today.
package backend

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

const val NEW_USER_COINS = 50
const val LEVEL_FACTOR = 100
const val DEFAULT_DAILY_SCORE = 200
const val DEFAULT_REWARD = "休息一下"

fun today(): LocalDate = LocalDate.now()
fun now(): LocalDateTime = LocalDateTime.now().withNano(0)
fun LocalDateTime.iso(): String = format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)

class UserRec(
    val id: Int,
    var username: String,
    var email: String,
    var password: String,
    var nickname: String = username,
    var bio: String = "",
    var avatarUrl: String? = null,
    var coins: Int = NEW_USER_COINS,
    var totalPoints: Int = 0,
    var currentPoints: Int = 0,
    var level: Int = 1,
    var vipExpiry: LocalDate? = null,
    val registrationDate: LocalDate = today(),
    var defaultDailyScore: Int = DEFAULT_DAILY_SCORE,
    var defaultReward: String = DEFAULT_REWARD,
    var focusDurationSeconds: Int = 1500,
    var focusScorePerMinute: Int = 1,
) {
    val isVip: Boolean get() = vipExpiry?.let { !it.isBefore(today()) } == true
}

/** One ledger line: points earned (or taken back) by a user on a day. */
class PointEntry(val userId: Int, val date: LocalDate, val points: Int, val source: String, val at: LocalDateTime = now())

class PointsNoticeRec(
    val id: Long, val userId: Int, val type: String, val points: Int, val currency: String,
    val title: String, val message: String, val balanceAfter: Int, val createdAt: LocalDateTime = now(),
    var read: Boolean = false,
)

class VipNoticeRec(
    val id: Long, val userId: Int, val type: String, val days: Int, val expireDate: LocalDate?,
    val source: String, val createdAt: LocalDateTime = now(), var read: Boolean = false,
)

class TodoRec(
    val id: Int,
    val userId: Int,
    var title: String,
    var content: String = "",
    var dueDate: LocalDate = today(),
    var priority: Int = 1,
    var score: Int = 1,
    var reward: String? = null,
    var category: String? = null,
    var isCompleted: Boolean = false,
    var completedAt: LocalDateTime? = null,
    val subTodos: Array<String?> = arrayOfNulls(30),
    val subTodoDone: Array<Boolean?> = arrayOfNulls(30),
    val createdAt: LocalDateTime = now(),
)

/** The day's goal of one user; its current score is the day's ledger (State.dayPoints). */
class DayRec(
    val userId: Int,
    val date: LocalDate,
    var targetScore: Int,
    var reward: String,
    var targetEditCount: Int = 0,
    var luckyBonus: Int = 0,
    var luckyGranted: Boolean = false,
    var goalBonus: Int = 0,
    var entryClaimed: Boolean = false,
)

/** A focus session, or (type "study_room") time in a study room. */
class FocusRec(
    val id: Long,
    val userId: Int,
    val todoIds: String,
    val startTime: LocalDateTime,
    val targetSeconds: Int,
    var endTime: LocalDateTime? = null,
    var elapsedSeconds: Int = 0,
    var earnedScore: Int = 0,
    var bonusScore: Int = 0,
    val type: String = "focus",
    val roomName: String? = null,
)

class State {
    /**
     * Billing stand-in: recharges and VIP gifts answer unpaid and grant nothing. Nothing here sets
     * this; only test code may switch it to paid.
     */
    var paymentsSucceed = false

    private var nextId = 1L
    fun newId(): Long = nextId++

    val users = mutableListOf<UserRec>()
    val tokens = mutableMapOf<String, Int>()
    val ledger = mutableListOf<PointEntry>()
    val pointsNotices = mutableListOf<PointsNoticeRec>()
    val vipNotices = mutableListOf<VipNoticeRec>()
    val todos = mutableListOf<TodoRec>()
    val days = mutableMapOf<Pair<Int, LocalDate>, DayRec>()
    val focus = mutableListOf<FocusRec>()

    private val parts = mutableMapOf<Class<*>, Any>()

    /**
     * The data of one part of the stand-in, made on first use, so that other parts can read it:
     * `val State.friends: FriendData get() = part { FriendData() }`.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> part(type: Class<T>, create: () -> T): T = parts.getOrPut(type, create) as T
    inline fun <reified T : Any> part(noinline create: () -> T): T = part(T::class.java, create)

    fun user(id: Int): UserRec? = users.firstOrNull { it.id == id }
    fun userByToken(token: String?): UserRec? = token?.let { tokens[it] }?.let(::user)
    fun userByName(name: String): UserRec? = users.firstOrNull { it.username.equals(name, ignoreCase = true) }
    fun userByEmail(email: String): UserRec? = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun issueToken(user: UserRec): String =
        java.util.UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user.id }

    /** Ends every session of a user: their next request answers 401. */
    fun revokeTokens(user: UserRec) {
        tokens.values.removeAll { it == user.id }
    }

    /** Adds (or with a negative number takes back) points: the day's ledger, the total, the level. */
    fun addPoints(user: UserRec, points: Int, source: String) {
        if (points == 0) return
        ledger += PointEntry(user.id, today(), points, source)
        user.totalPoints = (user.totalPoints + points).coerceAtLeast(0)
        user.currentPoints = (user.currentPoints + points).coerceAtLeast(0)
        while (user.currentPoints >= user.level * LEVEL_FACTOR) {
            user.currentPoints -= user.level * LEVEL_FACTOR
            user.level++
        }
    }

    fun dayPoints(userId: Int, date: LocalDate): Int = ledger.filter { it.userId == userId && it.date == date }.sumOf { it.points }

    /** The user's goal for a day, made from their defaults when first asked for. */
    fun day(user: UserRec, date: LocalDate = today()): DayRec =
        days.getOrPut(user.id to date) { DayRec(user.id, date, user.defaultDailyScore, user.defaultReward) }

    /** Adds coins (or takes them with a negative number); with a type, the user gets a notice. */
    fun addCoins(user: UserRec, coins: Int, type: String? = null, title: String = "", message: String = "") {
        user.coins += coins
        if (type != null) notify(user, type, coins, "COIN", title, message, user.coins)
    }

    fun notify(user: UserRec, type: String, points: Int, currency: String, title: String, message: String, balanceAfter: Int) {
        pointsNotices += PointsNoticeRec(newId(), user.id, type, points, currency, title, message, balanceAfter)
    }

    /** Grants VIP days (extending an active VIP) and leaves the user a VIP notice. */
    fun grantVip(user: UserRec, days: Int, source: String) {
        val base = user.vipExpiry?.takeIf { !it.isBefore(today()) } ?: today()
        user.vipExpiry = base.plusDays(days.toLong())
        vipNotices += VipNoticeRec(newId(), user.id, "GRANT", days, user.vipExpiry, source)
    }
}

/** The user as the app's UserDto reads it. */
fun State.userDto(u: UserRec): Map<String, Any?> = mapOf(
    "id" to u.id,
    "username" to u.username,
    "nickname" to u.nickname,
    "email" to u.email,
    "avatarUrl" to u.avatarUrl,
    "bio" to u.bio,
    "currentPoints" to u.currentPoints,
    "todayPoints" to dayPoints(u.id, today()),
    "todayPointsDate" to today().toString(),
    "totalPoints" to u.totalPoints,
    "availablePoints" to u.totalPoints,
    "coins" to u.coins,
    "level" to u.level,
    "levelTargetPoints" to u.level * LEVEL_FACTOR,
    "isVip" to u.isVip,
    "vipExpiryDate" to u.vipExpiry?.toString(),
    "registrationDate" to u.registrationDate.toString(),
    "defaultDailyScore" to u.defaultDailyScore,
    "defaultReward" to u.defaultReward,
    "focusDurationSeconds" to u.focusDurationSeconds,
    "focusScorePerMinute" to u.focusScorePerMinute,
    "status" to 1,
)

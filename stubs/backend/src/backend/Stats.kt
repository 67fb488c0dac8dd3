// Stats and leaderboard: the analysis tab's figures. Nothing is stored here; every answer is
// computed from the shared state (todos, the points ledger, focus sessions) when it is asked for.
//
// Rules:
// - A period's todos are the ones due in it; its completed todos are those of them completed, and
//   its rate is completed / total (0 without todos). Its score is the points ledger of its days;
//   its focus is the seconds of the sessions started in it, study-room time included.
// - The report (signed-in user) has four groups: "day" (the last `days` days, REPORT_DAYS unless
//   asked, at most MAX_REPORT_DAYS), "month" (the last REPORT_MONTHS months), "year" (every year
//   since registration) and "total" (every record, no series). A group's summary covers its whole
//   series; the series run oldest first.
// - The realtime board holds today.
// - The leaderboard ranks every account with a value above 0 in the period, highest first (ties
//   by account id): "score" is points, "focus" seconds, "todo_completed" the todos completed in the
//   period. It lists `limit` accounts (LEADERBOARD_LIMIT unless asked, at most
//   MAX_LEADERBOARD_LIMIT); my rank counts the whole board.
package backend

import java.time.LocalDate

const val REPORT_DAYS = 30
const val MAX_REPORT_DAYS = 366
const val REPORT_MONTHS = 12
const val LEADERBOARD_LIMIT = 50
const val MAX_LEADERBOARD_LIMIT = 100

/** Days [start, end]; null ends are open. */
private class Period(val type: String, val start: LocalDate?, val end: LocalDate?) {
    operator fun contains(d: LocalDate) = (start == null || !d.isBefore(start)) && (end == null || !d.isAfter(end))
}

/** One period of one user, as the app's TodoStatsDto reads it. */
private fun State.stats(user: UserRec, p: Period, shownStart: LocalDate? = p.start, shownEnd: LocalDate? = p.end): Map<String, Any?> {
    val due = todos.filter { it.userId == user.id && it.dueDate in p }
    val done = due.count { it.isCompleted }
    val sessions = focus.filter { it.userId == user.id && it.startTime.toLocalDate() in p }
    return mapOf(
        "type" to p.type,
        "periodStart" to shownStart?.toString(),
        "periodEnd" to shownEnd?.toString(),
        "todoTotal" to due.size,
        "todoCompleted" to done,
        "todoRate" to if (due.isEmpty()) 0.0 else done.toDouble() / due.size,
        "earnedScore" to ledger.filter { it.userId == user.id && it.date in p }.sumOf { it.points },
        "focusSeconds" to sessions.sumOf { it.elapsedSeconds },
        "focusSessions" to sessions.size,
    )
}

private fun month(d: LocalDate) = Period("month", d.withDayOfMonth(1), d.withDayOfMonth(d.lengthOfMonth()))
private fun year(y: Int) = Period("year", LocalDate.of(y, 1, 1), LocalDate.of(y, 12, 31))

/** The total: every record, shown as from registration to today. */
private fun State.total(user: UserRec) = stats(user, Period("total", null, null), user.registrationDate, today())

private fun State.group(user: UserRec, type: String, series: List<Period>) = mapOf(
    "type" to type,
    "summary" to stats(user, Period(type, series.first().start, series.last().end)),
    "series" to series.map { stats(user, it) },
)

/** The leaderboard's period for its `type`. */
private fun boardPeriod(type: String?): Period {
    val t = today()
    return when (type) {
        "today" -> Period("today", t, t)
        "yesterday" -> Period("yesterday", t.minusDays(1), t.minusDays(1))
        "this_month" -> Period("this_month", t.withDayOfMonth(1), t)
        "last_month" -> month(t.minusMonths(1)).let { Period("last_month", it.start, it.end) }
        "year" -> Period("year", t.withDayOfYear(1), t)
        "total" -> Period("total", null, t)
        else -> throw ApiError(400, "未知的榜单类型")
    }
}

internal fun Backend.installStats() {
    get("/api/stats/report") { call ->
        val user = call.user
        val t = today()
        val days = (call.qInt("days") ?: REPORT_DAYS).coerceIn(1, MAX_REPORT_DAYS)
        val dayPeriods = (days - 1 downTo 0).map { t.minusDays(it.toLong()).let { d -> Period("day", d, d) } }
        val months = (REPORT_MONTHS - 1 downTo 0).map { month(t.minusMonths(it.toLong())) }
        val years = (minOf(user.registrationDate.year, t.year)..t.year).map(::year)
        mapOf(
            "groups" to listOf(
                state.group(user, "day", dayPeriods),
                state.group(user, "month", months),
                state.group(user, "year", years),
                mapOf("type" to "total", "summary" to state.total(user), "series" to emptyList<Any>()),
            ),
        )
    }

    get("/api/stats/realtime") { call ->
        val user = call.user
        val t = today()
        mapOf("periods" to listOf(state.stats(user, Period("day", t, t))))
    }

    get("/api/leaderboard") { call ->
        val me = call.user
        val period = boardPeriod(call.q("type"))
        val metric = call.q("metric") ?: "score"
        val value: (UserRec) -> Int = when (metric) {
            "score" -> { u -> state.ledger.filter { it.userId == u.id && it.date in period }.sumOf { it.points } }
            "focus" -> { u -> state.focus.filter { it.userId == u.id && it.startTime.toLocalDate() in period }.sumOf { it.elapsedSeconds } }
            "todo_completed" -> { u ->
                state.todos.count { it.userId == u.id && it.isCompleted && it.completedAt?.toLocalDate()?.let { d -> d in period } == true }
            }
            else -> throw ApiError(400, "未知的榜单指标")
        }
        val limit = (call.qInt("limit") ?: LEADERBOARD_LIMIT).coerceIn(1, MAX_LEADERBOARD_LIMIT)
        val board = state.users.map { it to value(it) }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<UserRec, Int>> { it.second }.thenBy { it.first.id })
        val mine = board.indexOfFirst { it.first.id == me.id }
        mapOf(
            "board" to mapOf(
                "type" to period.type,
                "metric" to metric,
                "periodStart" to period.start?.toString(),
                "periodEnd" to period.end?.toString(),
                "generatedAt" to now().iso(),
            ),
            "entries" to board.take(limit).mapIndexed { i, (u, v) ->
                mapOf("rank" to i + 1, "userId" to u.id, "nickname" to u.nickname, "avatarUrl" to u.avatarUrl, "value" to v)
            },
            "myRank" to mapOf("rank" to if (mine >= 0) mine + 1 else null, "value" to value(me)),
        )
    }
}

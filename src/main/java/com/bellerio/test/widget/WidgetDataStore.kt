package com.bellerio.test.widget

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.Todo
import com.bellerio.test.viewmodel.sortTodosForDisplay

object WidgetDataStore {
    private const val PREFS = "focus_widget_v2"
    private const val KEY_LOGGED_IN = "logged_in"
    private const val KEY_TODOS = "todos_json"
    private const val KEY_DATE = "cache_date"
    private const val KEY_CURRENT = "goal_current"
    private const val KEY_TARGET = "goal_target"
    private const val KEY_REWARD = "goal_reward"
    private const val KEY_COMPLETED = "goal_completed"
    private const val KEY_GAIN = "gain_badge"
    /**
     * Timestamp in epoch milliseconds; load hides the gain badge 10 seconds after this time.
     */
    private const val KEY_GAIN_AT = "gain_badge_at"
    private const val KEY_TIMER_MINUTES = "timer_minutes"

    private val gson = Gson()

    fun setLoggedIn(context: Context, loggedIn: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (loggedIn) {
            prefs.edit().putBoolean(KEY_LOGGED_IN, true).apply()
        } else {
            prefs.edit()
                .putBoolean(KEY_LOGGED_IN, false)
                .remove(KEY_TODOS)
                .apply()
        }
    }

    fun syncTodos(context: Context, todos: List<Todo>, score: DailyScore?) {
        val today = java.time.LocalDate.now()
        val todayTodos = todos.filter { it.deadline == today }
        val incomplete = sortTodosForDisplay(todayTodos.filter { !it.isCompleted })
        val completed = sortTodosForDisplay(todayTodos.filter { it.isCompleted })
        // Incomplete rows come before completed ones and the list is capped at MAX_TODO_ROWS; for
        // example, 4 incomplete and 3 completed rows keep all 4 incomplete rows and 1 completed
        // row.
        val ordered = (incomplete + completed).take(MAX_TODO_ROWS)

        val entries = ordered.map {
            WidgetTodoEntry(
                id = it.id,
                title = it.title,
                score = it.score,
                importance = it.importance.value,
                isCompleted = it.isCompleted
            )
        }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Also marks the user as logged in and stamps today's ISO date, which load compares before
        // returning the rows.
        prefs.edit()
            .putBoolean(KEY_LOGGED_IN, true)
            .putString(KEY_TODOS, gson.toJson(entries))
            .putString(KEY_DATE, today.toString())
            .apply()
        // Score values go in a separate edit, and a null score leaves the previously stored values
        // untouched.
        score?.let { syncScoreValues(prefs, it) }
    }

    fun syncScore(context: Context, score: DailyScore, gained: Int = 0) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        syncScoreValues(prefs, score)
        // Only a positive gain records the badge and its time, so the default of 0 never replaces
        // an older badge.
        if (gained > 0) {
            prefs.edit()
                .putInt(KEY_GAIN, gained)
                .putLong(KEY_GAIN_AT, System.currentTimeMillis())
                .apply()
        }
    }

    private fun syncScoreValues(prefs: SharedPreferences, score: DailyScore) {
        prefs.edit()
            .putInt(KEY_CURRENT, score.currentScore)
            .putInt(KEY_TARGET, score.targetScore)
            .putString(KEY_REWARD, score.reward)
            .putBoolean(KEY_COMPLETED, score.isCompleted)
            .apply()
    }

    /** 小组件勾选：立即写缓存并把已完成排到末尾 */
    fun updateTodoCompleted(context: Context, todoId: Int, completed: Boolean) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val items = loadTodos(prefs).toMutableList()
        val index = items.indexOfFirst { it.id == todoId }
        // An id that is not in the cache leaves the stored rows unchanged.
        if (index < 0) return
        items[index] = items[index].copy(isCompleted = completed)
        val incomplete = sortEntries(items.filter { !it.isCompleted })
        val done = sortEntries(items.filter { it.isCompleted })
        val ordered = (incomplete + done).take(MAX_TODO_ROWS)
        // The cache date is not rewritten, so an edit to a previous day's cache stays hidden from
        // load.
        prefs.edit().putString(KEY_TODOS, gson.toJson(ordered)).apply()
    }

    /**
     * Sorts by higher importance first, then higher score, then ascending id, so rows that tie on
     * both values still get a fixed order.
     */
    private fun sortEntries(list: List<WidgetTodoEntry>): List<WidgetTodoEntry> =
        list.sortedWith(
            compareByDescending<WidgetTodoEntry> { it.importance }
                .thenByDescending { it.score }
                .thenBy { it.id }
        )

    /**
     * Removes only the count; load treats a missing count as 0, so the leftover timestamp has no
     * effect.
     */
    fun clearGain(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_GAIN)
            .apply()
    }

    fun loadTimerMinutes(context: Context): Int {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getInt(KEY_TIMER_MINUTES, DEFAULT_TIMER_MINUTES)
    }

    fun cycleTimerMinutes(context: Context): Int {
        val current = loadTimerMinutes(context)
        // A stored value that is not a preset falls back to index 1, so the next value is 45.
        // Values wrap around: 25 becomes 45, and 0 at index 6 becomes 15.
        val index = TIMER_PRESETS.indexOf(current).let { if (it >= 0) it else 1 }
        val next = TIMER_PRESETS[(index + 1) % TIMER_PRESETS.size]
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_TIMER_MINUTES, next)
            .apply()
        return next
    }

    fun load(context: Context): WidgetSnapshot {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val loggedIn = prefs.getBoolean(KEY_LOGGED_IN, false)
        val today = java.time.LocalDate.now().toString()
        // Rows from any other day, or from a cache with no date, are reported as an empty list
        // even though they are still stored.
        val todos = if (prefs.getString(KEY_DATE, null) == today) {
            loadTodos(prefs)
        } else {
            emptyList()
        }
        val gainAt = prefs.getLong(KEY_GAIN_AT, 0L)
        val gain = prefs.getInt(KEY_GAIN, 0)
        // The badge shows only within 10,000 ms of gainAt; for example, a gain of 3 recorded 12
        // seconds ago yields 0.
        val gainBadge = if (gain > 0 && System.currentTimeMillis() - gainAt < 10_000L) gain else 0
        return WidgetSnapshot(
            loggedIn = loggedIn,
            todos = todos,
            currentScore = prefs.getInt(KEY_CURRENT, 0),
            targetScore = prefs.getInt(KEY_TARGET, DailyScore.DEFAULT_TARGET_SCORE),
            reward = prefs.getString(KEY_REWARD, DailyScore.DEFAULT_REWARD) ?: "",
            completed = prefs.getBoolean(KEY_COMPLETED, false),
            gainBadge = gainBadge
        )
    }

    private fun loadTodos(prefs: SharedPreferences): List<WidgetTodoEntry> {
        val json = prefs.getString(KEY_TODOS, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<WidgetTodoEntry>>() {}.type
            gson.fromJson<List<WidgetTodoEntry>>(json, type) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    const val MAX_TODO_ROWS = 5

    val TIMER_PRESETS: IntArray = intArrayOf(15, 25, 45, 60, 90, 120, 0)

    const val DEFAULT_TIMER_MINUTES = 25
}

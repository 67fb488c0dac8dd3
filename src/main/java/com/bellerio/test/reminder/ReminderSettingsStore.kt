package com.bellerio.test.reminder

import android.content.Context
import android.content.SharedPreferences
import com.bellerio.test.data.model.Todo
import java.time.LocalDate

/**
 * 提醒通知配置的轻量持久化（SharedPreferences，进程重启后保留）。
 *
 * 同时缓存一次"今日是否需要提醒"的判定结果，供定时触发的 Receiver 快速决策：
 *  - todayDueCount：今天截止的未完成待办数（>0 才提醒待办）
 *  - todayFocused：今天是否已有专注会话（已专注就不再打扰）
 *  - streakDays：当前连续专注天数
 * 缓存带日期，过期（非今天）视为无效，避免读到陈旧数据。
 */
object ReminderSettingsStore {

    private const val PREFS = "reminder_settings"

    private const val KEY_TODO_ENABLED = "todo_enabled"
    private const val KEY_FOCUS_ENABLED = "focus_enabled"
    private const val KEY_STREAK_ENABLED = "streak_enabled"
    private const val KEY_FOCUS_HOUR = "focus_hour"
    private const val KEY_FOCUS_MINUTE = "focus_minute"

    private const val KEY_DUE_COUNT = "today_due_count"
    private const val KEY_FOCUS_DATE = "focus_cache_date"
    private const val KEY_TODAY_FOCUSED = "today_focused"
    private const val KEY_TODO_DATE = "todo_cache_date"
    private const val KEY_STREAK = "streak_days"

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Only the first call opens the preferences, and it keeps the application context rather
        // than the caller's.
        if (!::prefs.isInitialized) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    // region 设置项（开关默认开启）

    var todoEnabled: Boolean
        get() = prefs.getBoolean(KEY_TODO_ENABLED, true)
        set(v) = prefs.edit().putBoolean(KEY_TODO_ENABLED, v).apply()

    var focusEnabled: Boolean
        get() = prefs.getBoolean(KEY_FOCUS_ENABLED, true)
        set(v) = prefs.edit().putBoolean(KEY_FOCUS_ENABLED, v).apply()

    var streakEnabled: Boolean
        get() = prefs.getBoolean(KEY_STREAK_ENABLED, true)
        set(v) = prefs.edit().putBoolean(KEY_STREAK_ENABLED, v).apply()

    /** 每日专注提醒时刻（默认 20:00） */
    var focusHour: Int
        get() = prefs.getInt(KEY_FOCUS_HOUR, 20)
        set(v) = prefs.edit().putInt(KEY_FOCUS_HOUR, v.coerceIn(0, 23)).apply()

    /**
     * The setters clamp to a valid clock value, so 75 minutes is stored as 59. The getters return
     * 20:00 when nothing has been saved.
     */
    var focusMinute: Int
        get() = prefs.getInt(KEY_FOCUS_MINUTE, 0)
        set(v) = prefs.edit().putInt(KEY_FOCUS_MINUTE, v.coerceIn(0, 59)).apply()

    // endregion

    // region 缓存

    /** 用当前待办列表刷新"今日待办到期数"缓存。 */
    fun updateTodoCache(todos: List<Todo>) {
        val today = LocalDate.now()
        val due = todos.count { !it.isCompleted && it.deadline == today }
        // The date and the count are written in one edit, so they are committed together.
        prefs.edit()
            .putString(KEY_TODO_DATE, today.toString())
            .putInt(KEY_DUE_COUNT, due)
            .apply()
    }

    /** 用当前专注统计刷新"今日已专注 + 连续天数"缓存。 */
    fun updateFocusCache(streakDays: Int, todayFocused: Boolean) {
        val today = LocalDate.now()
        prefs.edit()
            .putString(KEY_FOCUS_DATE, today.toString())
            .putInt(KEY_STREAK, streakDays.coerceAtLeast(0))
            .putBoolean(KEY_TODAY_FOCUSED, todayFocused)
            .apply()
    }

    /**
     * A missing date reads as null and compares false, so a cache that was never written is
     * treated as stale.
     */
    val todoCacheIsToday: Boolean
        get() = prefs.getString(KEY_TODO_DATE, null) == LocalDate.now().toString()

    val focusCacheIsToday: Boolean
        get() = prefs.getString(KEY_FOCUS_DATE, null) == LocalDate.now().toString()

    val todayDueCount: Int get() = prefs.getInt(KEY_DUE_COUNT, 0)
    val streakDays: Int get() = prefs.getInt(KEY_STREAK, 0)
    val todayFocused: Boolean get() = prefs.getBoolean(KEY_TODAY_FOCUSED, false)

    // endregion
}

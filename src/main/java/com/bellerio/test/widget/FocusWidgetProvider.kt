package com.bellerio.test.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.RemoteViews

import com.bellerio.test.App
import com.bellerio.test.MainActivity
import com.bellerio.test.R
import com.bellerio.test.service.FocusTimerState

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class FocusWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        appWidgetIds.forEach { id ->
            appWidgetManager.updateAppWidget(id, buildViews(context))
        }
        // After the synchronous redraw, a WIDGET_REFRESH broadcast also goes to
        // WidgetActionReceiver.
        sendRefreshBroadcast(context)
    }

    companion object {
        private val ROW_IDS = intArrayOf(
            R.id.widget_todo_row_0, R.id.widget_todo_row_1, R.id.widget_todo_row_2,
            R.id.widget_todo_row_3, R.id.widget_todo_row_4
        )
        private val CHECK_IDS = intArrayOf(
            R.id.widget_todo_check_0, R.id.widget_todo_check_1, R.id.widget_todo_check_2,
            R.id.widget_todo_check_3, R.id.widget_todo_check_4
        )
        private val TITLE_IDS = intArrayOf(
            R.id.widget_todo_title_0, R.id.widget_todo_title_1, R.id.widget_todo_title_2,
            R.id.widget_todo_title_3, R.id.widget_todo_title_4
        )
        private const val COLOR_TODO = 0xFFE6F2EA.toInt()
        private const val COLOR_TODO_DONE = 0xFF7A9485.toInt()
        /**
         * setPaintFlags replaces all paint flags rather than adding to them, so both the struck
         * and normal variants include ANTI_ALIAS_FLAG to keep text smoothing.
         */
        private const val STRIKE_FLAGS = Paint.ANTI_ALIAS_FLAG or Paint.STRIKE_THRU_TEXT_FLAG

        fun sendRefreshBroadcast(context: Context) {
            context.sendBroadcast(Intent(context, WidgetActionReceiver::class.java).apply {
                action = WidgetActionReceiver.ACTION_REFRESH
            })
        }

        // Receivers and the timer service refresh from several threads; one at a time, so an
        // older snapshot is never drawn over a newer one.
        @Synchronized
        fun refresh(context: Context) {
            // Returns quietly when no AppWidgetManager is available or no widget of this provider
            // is placed.
            val mgr = AppWidgetManager.getInstance(context) ?: return
            val ids = mgr.getAppWidgetIds(ComponentName(context, FocusWidgetProvider::class.java))
            if (ids.isEmpty()) return
            // One RemoteViews is built and shared by every instance, so all placed widgets show
            // identical content.
            val views = buildViews(context)
            ids.forEach { mgr.updateAppWidget(it, views) }
        }

        fun buildViews(context: Context): RemoteViews {
            val state = WidgetDataStore.load(context)
            val views = RemoteViews(context.packageName, R.layout.widget_focus)
            val openApp = openAppPending(context)
            views.setOnClickPendingIntent(R.id.widget_root, openApp)

            // —— 待办 ——
            views.setTextViewText(
                R.id.widget_todo_header,
                when {
                    !state.loggedIn -> "登录后同步待办 · 点此进入"
                    state.todos.isEmpty() -> "今天没有待办 · 点此添加"
                    else -> "今日待办"
                }
            )
            for (i in ROW_IDS.indices) {
                val todo = state.todos.getOrNull(i)
                if (todo == null) {
                    views.setViewVisibility(ROW_IDS[i], View.GONE)
                    continue
                }
                views.setViewVisibility(ROW_IDS[i], View.VISIBLE)
                views.setTextViewText(TITLE_IDS[i], todo.title)
                views.setImageViewResource(
                    CHECK_IDS[i],
                    if (todo.isCompleted) R.drawable.widget_check_on else R.drawable.widget_check_off
                )
                views.setInt(
                    TITLE_IDS[i],
                    "setPaintFlags",
                    if (todo.isCompleted) STRIKE_FLAGS else Paint.ANTI_ALIAS_FLAG
                )
                views.setTextColor(
                    TITLE_IDS[i],
                    if (todo.isCompleted) COLOR_TODO_DONE else COLOR_TODO
                )
                // 每行独立 PendingIntent（requestCode 唯一，避免互相覆盖）
                views.setOnClickPendingIntent(
                    ROW_IDS[i],
                    PendingIntent.getBroadcast(
                        context, 200 + i,
                        Intent(context, WidgetActionReceiver::class.java).apply {
                            action = WidgetActionReceiver.ACTION_TOGGLE_TODO
                            putExtra(WidgetActionReceiver.EXTRA_TODO_ID, todo.id)
                            putExtra(WidgetActionReceiver.EXTRA_COMPLETED, todo.isCompleted)
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }

            // —— 目标（条形进度） ——
            views.setTextViewText(R.id.widget_goal_score, "${state.currentScore}/${state.targetScore}")
            // Integer percentage capped to 0..100. For example, 30/40 gives 3000/40 = 75, 50/40
            // gives 125 capped to 100, and a target of 0 or less gives 0.
            val pct = if (state.targetScore > 0)
                ((state.currentScore * 100) / state.targetScore).coerceIn(0, 100) else 0
            views.setProgressBar(R.id.widget_goal_bar, 100, pct, false)
            views.setTextViewText(
                R.id.widget_goal_reward,
                (if (state.completed) "已达成 · " else "奖励：") + state.reward
            )
            // The badge shows only for a positive gain, such as "+5". Zero or negative values hide
            // it.
            if (state.gainBadge > 0) {
                views.setTextViewText(R.id.widget_goal_gain, "+${state.gainBadge}")
                views.setViewVisibility(R.id.widget_goal_gain, View.VISIBLE)
            } else {
                // 没有增量时隐藏角标
                views.setViewVisibility(R.id.widget_goal_gain, View.GONE)
            }

            // —— 专注计时 ——
            bindTimer(context, views, openApp)

            return views
        }

        /**
         * 专注卡：计时中用环形进度显示剩余时间，点击进入应用；
         * 未计时时可切换预设时长或开始专注。
         */
        private fun bindTimer(
            context: Context,
            views: RemoteViews,
            openPending: PendingIntent
        ) {
            if (FocusTimerState.isActive) {
                // For a countdown, the elapsed time becomes the time left. With a target of 1500 s
                // and 600 s elapsed, remaining is 900 and the ring is 0.6 full. Count-up has
                // target 0, so the elapsed time is shown as is. An overrun clamps to 0, which
                // shows 0:00 and an empty ring.
                var remaining = FocusTimerState.elapsedSeconds()
                val target = if (FocusTimerState.countUp) 0 else FocusTimerState.targetSeconds
                if (target > 0) remaining = (target - remaining).coerceAtLeast(0)
                // 正向计时没有目标，环保持满格
                val progress = if (target > 0) remaining.toFloat() / target else 1f
                views.setImageViewBitmap(
                    R.id.widget_timer_ring,
                    WidgetRingRenderer.render(context, progress, active = true)
                )
                views.setTextViewText(R.id.widget_timer_text, formatMmSs(remaining))
                views.setTextViewText(
                    R.id.widget_timer_hint,
                    when {
                        // Count-up is checked before paused, so a paused count-up timer still
                        // reads as count-up.
                        FocusTimerState.countUp -> "正向计时"
                        FocusTimerState.isPaused -> "已暂停"
                        else -> "专注中"
                    }
                )
                // While running, the preset label is hidden, so only the whole card is tappable,
                // and a tap opens the app.
                views.setViewVisibility(R.id.widget_timer_preset, View.GONE)
                // 计时中点击整卡进入应用
                views.setOnClickPendingIntent(R.id.widget_timer_root, openPending)
            } else {
                // A preset of 0 minutes means count-up. For example, 25 shows "25:00" and "25m ⇄",
                // while 0 shows the count-up labels.
                val preset = WidgetDataStore.loadTimerMinutes(context)
                views.setImageViewBitmap(
                    R.id.widget_timer_ring,
                    WidgetRingRenderer.render(context, progress = 1f, active = false)
                )
                views.setTextViewText(
                    R.id.widget_timer_text,
                    if (preset > 0) formatMmSs(preset * 60) else "正向"
                )
                views.setTextViewText(R.id.widget_timer_hint, "点击开始")
                views.setViewVisibility(R.id.widget_timer_preset, View.VISIBLE)
                views.setTextViewText(
                    R.id.widget_timer_preset,
                    if (preset > 0) "${preset}m ⇄" else "正向 ⇄"
                )
                // 预设标签 = 切换预设
                views.setOnClickPendingIntent(
                    R.id.widget_timer_preset,
                    PendingIntent.getBroadcast(
                        context, 301,
                        Intent(context, WidgetActionReceiver::class.java).apply {
                            // Request code 301 is distinct from 300, 100 and 200 to 204, so this
                            // PendingIntent does not replace the start or row intents.
                            action = WidgetActionReceiver.ACTION_CYCLE_TIMER_PRESET
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                // 整卡 = 开始专注
                views.setOnClickPendingIntent(
                    R.id.widget_timer_root,
                    PendingIntent.getBroadcast(
                        context, 300,
                        Intent(context, WidgetActionReceiver::class.java).apply {
                            action = WidgetActionReceiver.ACTION_START_FOCUS
                        },
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
            }
        }


        /** 打开应用主界面的 PendingIntent */
        private fun openAppPending(context: Context): PendingIntent {
            val launch = Intent(context, MainActivity::class.java).apply {
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and
                // delivers the intent to it instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            return PendingIntent.getActivity(
                context, 100, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }

        private fun formatMmSs(seconds: Int): String {
            val s = seconds.coerceAtLeast(0)
            // Minutes are not wrapped into hours. For example, 125 s gives "2:05" and 3700 s gives
            // "61:40", and negative input shows "0:00".
            return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
        }

        /** 8 秒后清除积分增量角标并刷新小组件 */
        fun scheduleGainBadgeClear(context: Context) {
            // The application context is captured, so the delayed coroutine holds no reference to
            // the caller's shorter-lived context.
            val app = context.applicationContext
            App.appScope.launch {
                // The wait runs in App.appScope, so it does not depend on the caller staying
                // alive. Each call schedules its own clear and re-render.
                delay(8000)
                WidgetDataStore.clearGain(app)
                refresh(app)
            }
        }
    }
}

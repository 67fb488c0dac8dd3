/*
 * Turns widget button broadcasts into server calls and widget data updates without opening the
 * app. onReceive holds the broadcast open with goAsync, then dispatches on the action inside
 * App.appScope. Each handler checks for a session token, calls a repository, writes the result
 * into WidgetDataStore and reports back with a toast. Handlers only write stored data, and the
 * shared finally block redraws the widget from it afterwards.
 */
package com.bellerio.test.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.bellerio.test.App
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.repository.DailyScoreRepository
import com.bellerio.test.data.repository.FocusRepository
import com.bellerio.test.data.repository.TodoRepository
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.network.toModel
import com.bellerio.test.service.FocusTimerService
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * 处理来自桌面小组件的操作广播：
 * 1. 完成/取消完成待办，并把得分同步到小组件
 * 2. 启动专注（写入 FocusTimerState 并启动 FocusTimerService）
 * 3. 切换计时预设
 * 4. 从网络刷新待办与今日得分
 * 不唤醒 App 主界面，全部在 goAsync 协程内串行完成。
 */
class WidgetActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_TOGGLE_TODO = "com.bellerio.test.action.WIDGET_TOGGLE_TODO"
        const val ACTION_START_FOCUS = "com.bellerio.test.action.WIDGET_START_FOCUS"
        const val ACTION_CYCLE_TIMER_PRESET = "com.bellerio.test.action.WIDGET_CYCLE_TIMER_PRESET"
        const val ACTION_REFRESH = "com.bellerio.test.action.WIDGET_REFRESH"
        const val EXTRA_TODO_ID = "todo_id"
        const val EXTRA_COMPLETED = "completed"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without an action is dropped before goAsync is called, so no pending result is
        // left open.
        val action = intent.action ?: return
        // The application context is captured because the coroutine keeps using it after onReceive
        // has returned.
        val appContext = context.applicationContext
        // The returned handle must be finished exactly once, which the nested finally below
        // guarantees.
        val pending = goAsync()
        App.appScope.launch {
            try {
                when (action) {
                    ACTION_TOGGLE_TODO -> toggleTodo(appContext, intent)
                    ACTION_START_FOCUS -> startFocus(appContext)
                    ACTION_CYCLE_TIMER_PRESET -> WidgetDataStore.cycleTimerMinutes(appContext)
                    ACTION_REFRESH -> refreshFromNetwork(appContext)
                }
            } catch (e: Exception) {
                // Handler exceptions are logged with their action and not rethrown, so the redraw
                // and finish still run.
                L.e("Widget action failed: $action", e)
            } finally {
                // The widget is redrawn on every path, including failures and unknown actions, so
                // it always reflects the stored data; finish() follows it, so the process lives
                // until the redraw is done.
                try { FocusWidgetProvider.refresh(appContext) } finally { pending.finish() }
            }
        }
    }

    suspend fun toggleTodo(context: Context, intent: Intent) {
        val todoId = intent.getIntExtra(EXTRA_TODO_ID, 0)
        if (todoId == 0) return
        if (SessionStore.current?.tokenBlocking() == null) {
            toast(context, "请先进入 App 登录")
            return
        }
        // The flag holds the state the widget showed when tapped, so true means this tap undoes
        // completion; a missing extra counts as not completed.
        val currentlyCompleted = intent.getBooleanExtra(EXTRA_COMPLETED, false)
        try {
            val response = if (currentlyCompleted) {
                TodoRepository().uncomplete(todoId)
            } else {
                TodoRepository().complete(todoId)
            }
            // 若服务端回传了待办则以服务端完成态为准，否则取反
            val newCompleted = response.todo?.isCompleted ?: !currentlyCompleted
            WidgetDataStore.updateTodoCompleted(context, todoId, newCompleted)

            // Null parts count as zero; for example, awarded 3 and a null bonus give 3.
            val totalGain = (response.awardedScore ?: 0) + (response.bonusScore ?: 0)
            // Score sync and badge scheduling happen only when the response carries a daily score;
            // an uncomplete passes 0 as the gain.
            response.dailyScore?.let { score ->
                WidgetDataStore.syncScore(
                    context,
                    score.toModel(LocalDate.now()),
                    if (currentlyCompleted) 0 else totalGain
                )
                // 有得分时安排稍后清除得分角标
                if (!currentlyCompleted && totalGain > 0) {
                    FocusWidgetProvider.scheduleGainBadgeClear(context)
                }
            }
            toast(
                context,
                when {
                    // The amount shown is the negation of awarded plus bonus taken from the
                    // uncomplete response; for example, a total of -3 displays as 3.
                    currentlyCompleted -> "已取消完成，扣回 ${-(totalGain)} 分"
                    totalGain > 0 -> "待办已完成，+$totalGain 分"
                    else -> "待办已完成"
                }
            )
        } catch (e: Exception) {
            L.e("Widget toggle todo failed: $todoId", e)
            // A message read from the API error is preferred over the generic failure text.
            val message = e.readApiMessage()
            if (message != null) {
                toast(context, message)
            } else {
                toast(context, "操作失败，请稍后再试")
            }
        }
    }

    suspend fun startFocus(context: Context) {
        // 已有专注进行中时不重复开始
        if (FocusTimerState.isActive) return
        if (SessionStore.current?.tokenBlocking() == null) {
            toast(context, "请先进入 App 登录后再开始专注")
            return
        }
        val durationMinutes = WidgetDataStore.loadTimerMinutes(context)
        // A stored value of 0 or less selects count-up mode with 0 planned seconds; for example,
        // 25 minutes plans 1500 seconds.
        val countUp = durationMinutes <= 0
        val plannedSeconds = if (countUp) 0 else durationMinutes * 60

        try {
            // The server record is created first, so local state, the service and the activation
            // mark follow only a successful start.
            val focusRecord = FocusRepository().start(todoIds = emptyList(), targetSeconds = plannedSeconds)
            // A null id throws into the catch below, so no local timer begins without a record id.
            val recordId = checkNotNull(focusRecord.id) { "focus record id is null" }
            FocusTimerState.begin(
                recordId = recordId,
                targetSeconds = plannedSeconds,
                scorePerMinute = 1,
                todoIds = emptyList(),
                countUp = countUp
            )
            FocusTimerService.start(context)
            ActivationStore.markFocusStarted()
            toast(
                context,
                if (countUp) "正向计时已开始，随时可点圆圈结束"
                else "$durationMinutes 分钟专注已开始，加油！"
            )
            L.d("Focus started from widget: record=$recordId minutes=$durationMinutes countUp=$countUp")
        } catch (e: Exception) {
            L.e("Widget start focus failed", e)
            val message = e.readApiMessage()
            if (message != null) {
                toast(context, message)
            } else {
                toast(context, "开始专注失败，请稍后再试")
            }
        }
    }

    suspend fun refreshFromNetwork(context: Context) {
        if (SessionStore.current?.tokenBlocking() == null) {
            WidgetDataStore.setLoggedIn(context, false)
            return
        }
        WidgetDataStore.setLoggedIn(context, true)
        val todos = try {
            TodoRepository().getMyTodos()
        } catch (e: Exception) {
            L.e("Widget refresh todos failed", e)
            return
        }
        val score: DailyScore? = try {
            DailyScoreRepository().load(LocalDate.now())
        } catch (e: Exception) {
            L.e("Widget refresh daily score failed", e)
            null
        }
        WidgetDataStore.syncTodos(context, todos, score)
    }

    private fun toast(context: Context, message: String) {
        // The toast is posted to the main looper because the coroutine that calls this may not run
        // on the main thread.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }
}

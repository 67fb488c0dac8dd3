package com.bellerio.test

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.PendingIntent
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import backend.TestServer
import backend.TodoRec
import com.bellerio.test.data.model.Todo
import com.bellerio.test.reminder.ReminderReceiver
import com.bellerio.test.reminder.ReminderScheduler
import com.bellerio.test.reminder.ReminderSettingsStore
import com.bellerio.test.service.FocusTimerService
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.widget.FocusWidgetProvider
import com.bellerio.test.widget.WidgetActionReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The home-screen widget (provider and action receiver) and the daily reminders, as the host runs them. */
@RunWith(AppTestRunner::class)
class WidgetReminderTest {
    private val state get() = TestServer.backend.state
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        FocusTimerState.clear()
        TestAccounts.signOut()
    }

    @Test
    fun theWidgetShowsTodaysTodosTogglesOneCyclesThePresetAndStartsFocus() {
        val account = TestAccounts.create("widget")
        val todo = TodoRec(id = state.newId().toInt(), userId = account.id, title = "晨跑", score = 2)
        synchronized(TestServer.backend) { state.todos += todo }
        TestAccounts.signIn(account)

        val manager = shadowOf(AppWidgetManager.getInstance(app))
        // Placing the widget runs onUpdate, which asks the receiver to load today's todos.
        val id = manager.createWidget(FocusWidgetProvider::class.java, R.layout.widget_focus)
        // Fetched again on every call, since each widget update replaces the views.
        fun view(): View = manager.getViewFor(id)
        fun text(res: Int) = view().findViewById<TextView>(res)!!.text.toString()
        // A tap is the host sending the pending intent the provider set (Robolectric's views do not send it).
        fun tap(requestCode: Int, action: String) {
            val intent = Intent(app, WidgetActionReceiver::class.java).setAction(action)
            // FLAG_NO_CREATE only returns an intent the provider already registered with this
            // request code and action. When there is none it returns null, and the test fails
            // here.
            PendingIntent.getBroadcast(app, requestCode, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)!!.send()
            UiProbe.idle()
        }
        UiProbe.waitUntil(message = "todos") { text(R.id.widget_todo_title_0) == "晨跑" }
        assertEquals("今日待办", text(R.id.widget_todo_header))
        // The timer starts on the 25-minute preset.
        assertEquals("25:00", text(R.id.widget_timer_text))

        tap(200, WidgetActionReceiver.ACTION_TOGGLE_TODO)
        UiProbe.waitUntil(message = "toggled") { todo.isCompleted && text(R.id.widget_goal_score) == "2/200" }
        assertEquals("待办已完成，+2 分", ShadowToast.getTextOfLatestToast())

        // One cycle moves the preset from 25:00 to 45:00.
        tap(301, WidgetActionReceiver.ACTION_CYCLE_TIMER_PRESET)
        UiProbe.waitUntil(message = "preset") { text(R.id.widget_timer_text) == "45:00" }

        tap(300, WidgetActionReceiver.ACTION_START_FOCUS)
        UiProbe.waitUntil(message = "focus started") { FocusTimerState.isActive && text(R.id.widget_timer_hint) == "专注中" }
        // Starting focus on the 45-minute preset creates one backend focus record of 45 × 60 =
        // 2700 seconds.
        assertEquals(2700, state.focus.single { it.userId == account.id }.targetSeconds)
        // The start also launches the foreground timer service.
        assertEquals(FocusTimerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun startingFocusFromTheWidgetSignedOutOnlyAsksToSignIn() {
        // No account is signed in here, so the start is refused with a sign-in prompt.
        app.sendBroadcast(Intent(app, WidgetActionReceiver::class.java).setAction(WidgetActionReceiver.ACTION_START_FOCUS))
        UiProbe.waitUntil(message = "toast") { ShadowToast.getTextOfLatestToast() == "请先进入 App 登录后再开始专注" }
        assertFalse(FocusTimerState.isActive)
    }

    @Test
    fun remindersNotifyFromTodaysCachesAndArmTheNextAlarms() {
        // Notifications can only be posted with this permission granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ReminderSettingsStore.init(app)
        ReminderSettingsStore.updateTodoCache(listOf(Todo(title = "背书"), Todo(title = "已完成", isCompleted = true)))
        ReminderSettingsStore.updateFocusCache(streakDays = 3, todayFocused = false)
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notifications = shadowOf(manager)
        fun fire(action: String) {
            app.sendBroadcast(Intent(app, ReminderReceiver::class.java).setAction(action))
            UiProbe.idle()
        }
        fun texts() = notifications.allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) + "：" + it.extras.getString(Notification.EXTRA_TEXT) }

        // Fired in this order, which is the order the expected notifications are listed in.
        listOf(ReminderScheduler.ACTION_TODO, ReminderScheduler.ACTION_FOCUS, ReminderScheduler.ACTION_STREAK).forEach(::fire)
        assertEquals(
            listOf(
                "今天的待办要到期啦：还有 1 个待办今天到期，去把它们完成掉吧",
                "该专注了：连续专注 3 天了，今天还没开始，花 25 分钟守住它吧",
                "连续 3 天即将中断：今天还没专注，睡前花几分钟专注一下，守住你的连续天数吧",
            ),
            texts()
        )
        // Each of the three firings leaves its next alarm scheduled.
        assertEquals(3, shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.size)

        // Once today is focused, the focus and streak reminders stay quiet.
        manager.cancelAll()
        // With today focused, both reminders are expected to post nothing, even with the streak at
        // 4.
        ReminderSettingsStore.updateFocusCache(streakDays = 4, todayFocused = true)
        fire(ReminderScheduler.ACTION_FOCUS)
        fire(ReminderScheduler.ACTION_STREAK)
        assertTrue(texts().isEmpty())
    }
}

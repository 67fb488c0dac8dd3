/*
 * Drives the settings screen and the reminder settings screen inside a bare ComponentActivity
 * under Robolectric. Each test builds its own activity, sets Compose content in the app theme,
 * idles the UI and clicks through UiProbe by visible text. The first test checks the widget-pin
 * toast and the reminder navigation callback. The second reads the shadow AlarmManager after each
 * change to see the alarms rescheduled.
 */
package com.bellerio.test

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bellerio.test.reminder.ReminderScheduler
import com.bellerio.test.reminder.ReminderSettingsStore
import com.bellerio.test.ui.screens.ReminderSettingsScreen
import com.bellerio.test.ui.screens.SettingsScreen
import com.bellerio.test.ui.theme.TestTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

/** Settings (pin the widget, open reminders) and the reminder settings that reschedule the alarms. */
@RunWith(AppTestRunner::class)
class SettingsScreenTest {
    /**
     * Each call builds a fresh activity, created, started and resumed by setup(); nothing here
     * destroys it.
     */
    private fun host(): ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun pinTheWidgetAndOpenReminders() {
        val activity = host()
        // Pin requests are reported as supported, so the confirmation toast is the one expected
        // below.
        shadowOf(AppWidgetManager.getInstance(activity)).setRequestPinAppWidgetSupported(true)
        var reminder = 0
        activity.setContent { TestTheme { SettingsScreen(onBack = {}, onNavigateToReminder = { reminder++ }) } }
        UiProbe.idle()
        UiProbe.click(activity, "添加到桌面")
        assertEquals("请在桌面弹窗中确认添加", ShadowToast.getTextOfLatestToast())
        UiProbe.click(activity, "提醒设置")
        assertEquals(1, reminder)
    }

    @Test
    fun eachChangeReschedulesTheAlarms() {
        val activity = host()
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        activity.setContent { TestTheme { ReminderSettingsScreen(onBack = {}) } }
        UiProbe.idle()

        UiProbe.click(activity, "待办提醒")
        assertFalse(ReminderSettingsStore.todoEnabled)
        assertEquals(2, alarms.scheduledAlarms.size)

        UiProbe.click(activity, "专注提醒时间")
        // Replaces the shown hour 20 with 7 in the focus time picker.
        UiProbe.type(activity, "20", "7")
        UiProbe.click(activity, "确定")
        assertEquals(7, ReminderSettingsStore.focusHour)
        // Each trigger time is turned into its local hour of day, so the check holds whatever day
        // the alarm falls on.
        val hours = alarms.scheduledAlarms.map { Calendar.getInstance().apply { timeInMillis = it.triggerAtMs }.get(Calendar.HOUR_OF_DAY) }
        assertEquals(listOf(7, ReminderScheduler.STREAK_HOUR), hours.sorted())
    }
}

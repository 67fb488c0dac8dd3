/*
 * Arms one inexact daily alarm for each reminder kind with AlarmManager, and each alarm delivers
 * its action to ReminderReceiver. reschedule reads the switches and the user's focus time from
 * ReminderSettingsStore. For each kind it cancels any pending alarm, then sets a new one at the
 * next occurrence of that kind's time if the kind is enabled. The alarms fire once, so the
 * receiver calls reschedule again after every delivery and on boot.
 */
package com.bellerio.test.reminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

/**
 * 提醒调度中心：负责用 AlarmManager 排出三类提醒的下一次触发时间。
 *
 * 开机后由 ReminderReceiver 收到 BOOT_COMPLETED 再排一遍；
 * 每次提醒触发后都会重新 reschedule 自己，保证周期性地每天响一次。
 */
object ReminderScheduler {

    const val ACTION_TODO = "com.bellerio.test.action.REMINDER_TODO"
    const val ACTION_FOCUS = "com.bellerio.test.action.REMINDER_FOCUS"
    const val ACTION_STREAK = "com.bellerio.test.action.REMINDER_STREAK"

    /**
     * Distinct request codes keep the three PendingIntents separate, so cancelling one alarm never
     * cancels another.
     */
    private const val REQ_TODO = 2101
    private const val REQ_FOCUS = 2102
    private const val REQ_STREAK = 2103

    // 待办到期提醒（每天早上）
    const val TODO_HOUR = 9
    const val TODO_MINUTE = 0

    // 连续天数兜底提醒（每天晚上，专注没做就会中断）
    const val STREAK_HOUR = 21
    const val STREAK_MINUTE = 30

    /** 按设置重新排期三个闹钟：开启就排，关闭就取消。 */
    fun reschedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        ReminderSettingsStore.init(context)

        schedule(
            am, context, ACTION_TODO, REQ_TODO,
            TODO_HOUR, TODO_MINUTE, ReminderSettingsStore.todoEnabled
        )
        schedule(
            am, context, ACTION_FOCUS, REQ_FOCUS,
            ReminderSettingsStore.focusHour, ReminderSettingsStore.focusMinute,
            ReminderSettingsStore.focusEnabled
        )
        schedule(
            am, context, ACTION_STREAK, REQ_STREAK,
            STREAK_HOUR, STREAK_MINUTE, ReminderSettingsStore.streakEnabled
        )
    }

    private fun schedule(
        am: AlarmManager,
        context: Context,
        action: String,
        requestCode: Int,
        hour: Int,
        minute: Int,
        enabled: Boolean
    ) {
        val pi = pendingIntent(context, action, requestCode)
        // Cancelling first means a switched-off reminder stops, and re-arming never leaves two
        // alarms for one kind.
        am.cancel(pi)
        if (!enabled) return
        val triggerAt = nextTriggerTime(hour, minute)
        // 非精确闹钟，允许在设备空闲时触发
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi)
    }

    /** 计算下一次 hour:minute 的触发时刻（若今天已过则顺延到明天）。 */
    fun nextTriggerTime(hour: Int, minute: Int, now: Long = System.currentTimeMillis()): Long {
        val cal = Calendar.getInstance().apply {
            timeInMillis = now
            set(Calendar.HOUR_OF_DAY, hour.coerceIn(0, 23))
            set(Calendar.MINUTE, minute.coerceIn(0, 59))
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // A time equal to now also counts as passed. Example: at 21:45 with a target of 21:30,
        // today's 21:30 is not after now, so the result is tomorrow at 21:30. Out-of-range inputs
        // are clamped first, so hour 25 becomes 23.
        if (cal.timeInMillis <= now) cal.add(Calendar.DAY_OF_YEAR, 1)
        return cal.timeInMillis
    }

    private fun pendingIntent(context: Context, action: String, requestCode: Int): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setAction(action)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}

/*
 * Turns reminder alarms and the boot broadcast into notifications. Each alarm action runs one
 * notify method, which reads the switches and the dated cache in ReminderSettingsStore. The method
 * posts at most one notification through show, and only when that cached state calls for it.
 * ReminderScheduler then re-arms all three alarms, because each alarm fires only once. onReceive
 * initializes the store before any of its properties are read. show makes sure the channel exists,
 * respects the Android 13 notification permission and attaches a tap intent that opens
 * MainActivity on a given tab.
 */
package com.bellerio.test.reminder

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bellerio.test.MainActivity
import com.bellerio.test.R

/**
 * 统一的提醒广播接收器。
 *
 * 承接三种 Action：
 *  - TODO：今天有待办到期
 *  - FOCUS：每天的专注提醒
 *  - STREAK：连续专注有中断风险
 *
 * 触发后会再 reschedule 设好下一次的闹钟，保证周期性提醒每天都会响。
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A receiver woken by an alarm can run in a process where nothing else has touched the
        // store, and its lateinit prefs would throw on the first read without this call.
        ReminderSettingsStore.init(context)
        when (intent.action) {
            // Alarms set with AlarmManager do not survive a reboot, so boot only re-arms them and
            // posts nothing.
            Intent.ACTION_BOOT_COMPLETED -> ReminderScheduler.reschedule(context)
            ReminderScheduler.ACTION_TODO -> {
                notifyTodoDue(context)
                // The alarm time has passed when this runs, so re-arming moves the next trigger to
                // the same time tomorrow, which makes the reminder daily.
                ReminderScheduler.reschedule(context)
            }
            ReminderScheduler.ACTION_FOCUS -> {
                notifyFocus(context)
                ReminderScheduler.reschedule(context)
            }
            ReminderScheduler.ACTION_STREAK -> {
                notifyStreak(context)
                ReminderScheduler.reschedule(context)
            }
        }
    }

    /** 待办到期提醒 */
    private fun notifyTodoDue(context: Context) {
        if (!ReminderSettingsStore.todoEnabled) return
        if (!ReminderSettingsStore.todoCacheIsToday) return
        val count = ReminderSettingsStore.todayDueCount
        if (count <= 0) return
        show(
            context = context,
            id = ID_TODO,
            title = "今天的待办要到期啦",
            text = "还有 $count 个待办今天到期，去把它们完成掉吧",
            tabIndex = 0
        )
    }

    /** 每日专注提醒 */
    private fun notifyFocus(context: Context) {
        if (!ReminderSettingsStore.focusEnabled) return
        val cacheToday = ReminderSettingsStore.focusCacheIsToday
        // todayFocused is trusted only when it was written today, so a true left over from
        // yesterday counts as not focused.
        val alreadyFocused = cacheToday && ReminderSettingsStore.todayFocused
        // 今天已经专注过，不再打扰
        if (alreadyFocused) return
        val streak = ReminderSettingsStore.streakDays
        // Example: a cache from today with streak 4 gives the streak text, while a cache from
        // yesterday with streak 4 gives the plain text.
        val text = if (cacheToday && streak > 0) {
            "连续专注 $streak 天了，今天还没开始，花 25 分钟守住它吧"
        } else {
            "给自己 25 分钟，开启今天的一段专注吧"
        }
        show(
            context = context,
            id = ID_FOCUS,
            title = "该专注了",
            text = text,
            tabIndex = 1
        )
    }

    /** 连续天数中断风险提醒 */
    private fun notifyStreak(context: Context) {
        if (!ReminderSettingsStore.streakEnabled) return
        val streak = ReminderSettingsStore.streakDays
        if (streak <= 0) return
        val alreadyFocused =
            ReminderSettingsStore.focusCacheIsToday && ReminderSettingsStore.todayFocused
        if (alreadyFocused) return
        show(
            context = context,
            id = ID_STREAK,
            title = "连续 $streak 天即将中断",
            text = "今天还没专注，睡前花几分钟专注一下，守住你的连续天数吧",
            tabIndex = 1
        )
    }

    private fun show(context: Context, id: Int, title: String, text: String, tabIndex: Int) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        ensureChannel(nm)

        // Android 13+ 若未授予 POST_NOTIFICATIONS 权限则不弹出
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // 点击通知：拉起 MainActivity，并带上要直达的 Tab 下标（0=待办 1=专注）
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            // If MainActivity is already on top, it receives this intent through onNewIntent
            // instead of starting a new instance, so the tab extra arrives there.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_START_TAB, tabIndex)
        }
        // The request code is the notification id, so each kind gets its own PendingIntent. If two
        // kinds shared a code, FLAG_UPDATE_CURRENT would overwrite one kind's tab extra with the
        // other's, because extras do not make intents distinct.
        val pi = PendingIntent.getActivity(
            context, id, contentIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        try {
            // Posting with the same id replaces a notification of the same kind that is still
            // showing.
            nm.notify(id, notification)
        } catch (_: Exception) {
            // 发送通知失败时忽略
        }
    }

    private fun ensureChannel(nm: NotificationManager) {
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "提醒与通知",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "待办到期、每日专注与连续天数提醒" }
        nm.createNotificationChannel(channel)
    }

    private companion object {
        const val CHANNEL_ID = "reminder"
        const val ID_TODO = 3001
        const val ID_FOCUS = 3002
        const val ID_STREAK = 3003
    }
}

/*
 * onReceive ignores every action except package-replaced, builds one launch intent and uses it
 * twice: in a PendingIntent sent at once and in a tap-to-open notification. The immediate launch
 * is wrapped in runCatching, so a failure there still lets the notification be posted. Separate
 * request codes keep the two PendingIntents distinct, so building the notification's PendingIntent
 * does not update the launch one.
 */
package com.bellerio.test.utils

import android.Manifest
import android.app.ActivityOptions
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
 * 应用覆盖安装完成后收到 MY_PACKAGE_REPLACED 广播。
 *
 * 通过立即 send 的 PendingIntent 拉起主界面（Android 14+ 上显式允许创建方后台启动 Activity），
 * 同时发出一条通知，让用户点一下即可打开新版本。
 */
class UpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP removes
            // any activities above an existing MainActivity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }

        runCatching { launchByPendingIntent(context, launchIntent) }

        showUpdatedNotification(context, launchIntent)
    }

    private fun launchByPendingIntent(context: Context, launchIntent: Intent) {
        val options = ActivityOptions.makeBasic().apply {
            // This mode setter exists only from API 34; older versions pass a basic options
            // bundle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED
                )
            }
        }
        // With FLAG_IMMUTABLE the receiving side cannot change the intent; FLAG_UPDATE_CURRENT
        // refreshes an existing PendingIntent that has the same request code.
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQ_LAUNCH,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            options.toBundle()
        )
        // send throws if the PendingIntent was cancelled; runCatching in onReceive absorbs that.
        pendingIntent.send()
    }

    private fun showUpdatedNotification(context: Context, launchIntent: Intent) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created before the permission check, so it exists even when posting is
        // refused.
        ensureChannel(context, nm)

        // The POST_NOTIFICATIONS runtime permission exists only from API 33; on older versions
        // posting counts as allowed.
        val allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        if (!allowed) return

        val pendingIntent = PendingIntent.getActivity(
            context,
            REQ_NOTIFY,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle("应用已更新")
            .setContentText("点击打开应用，继续你的学习计划")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        try {
            nm.notify(NOTIFY_ID, notification)
        } catch (e: Exception) {
        }
    }

    private fun ensureChannel(context: Context, nm: NotificationManager) {
        // Creates the channel only once; an existing channel keeps the settings it was created
        // with.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "应用更新",
                NotificationManager.IMPORTANCE_HIGH
            ).apply { description = "应用更新完成后提醒打开" }
        )
    }

    companion object {
        const val CHANNEL_ID = "app_update"
        /**
         * A fixed id makes each later update replace the same notification instead of adding
         * another.
         */
        const val NOTIFY_ID = 3101
        private const val REQ_LAUNCH = 101
        private const val REQ_NOTIFY = 102
    }
}

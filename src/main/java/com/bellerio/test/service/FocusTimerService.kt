/*
 * Keeps a focus session counting in the background, driven by intent actions from the companion
 * helpers and from the notification's own buttons. A once-per-second coroutine loop reads the
 * shared FocusTimerState, updates the ongoing notification and the widget, and ends countdown
 * sessions when they reach their target. Progress goes to the server through syncTickIfNeeded when
 * a new 300-second slot is reached or a minute has passed since the last success, with one request
 * in flight at a time and a 5-second back-off after failure. finish runs once per session: it
 * clears shared state, tears down the loop, wake lock and notification, then sends the final stop
 * in App.appScope.
 */
package com.bellerio.test.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.bellerio.test.App
import com.bellerio.test.MainActivity
import com.bellerio.test.R
import com.bellerio.test.data.repository.FocusRepository
import com.bellerio.test.network.toModel
import com.bellerio.test.network.toUser
import com.bellerio.test.utils.EnergySound
import com.bellerio.test.utils.L
import com.bellerio.test.utils.SoundSettings
import com.bellerio.test.widget.FocusWidgetProvider
import com.bellerio.test.widget.WidgetDataStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 专注计时前台服务。
 *
 * 息屏/锁屏后由本服务继续计时与积分累计：
 * - 前台通知展示计时进度并提供暂停/继续/结束操作；
 * - PARTIAL_WAKE_LOCK 保证息屏后 CPU 不休眠；
 * - 每次结算走独立的 App 作用域，不随服务销毁而取消。
 */
class FocusTimerService : Service() {

    /**
     * SupervisorJob keeps a failed child from cancelling the scope; onDestroy cancels the whole
     * scope, so network calls are launched in App.appScope instead.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val repository = FocusRepository()
    /**
     * ensureLoop checks this job's isActive before launching, so at most one loop runs per service
     * instance.
     */
    private var loopJob: Job? = null
    /**
     * Wall-clock millis of the last successful tick; starting at 0 makes the interval check due on
     * the first running call.
     */
    @Volatile private var lastSyncAt = 0L
    /** 对账请求互斥，避免多个心跳并发打点。 */
    @Volatile private var syncing = false
    /**
     * Set to null after every release, so the next acquireWakeLock builds a fresh lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the first startForeground, since every notification here
        // posts to CHANNEL_ID.
        createChannel()
        // 初始化音效设置并预载提示音
        SoundSettings.init(this)
        EnergySound.ensureLoaded(this)
    }

    /**
     * START_STICKY is returned while a session is active so the system recreates the service after
     * killing it; START_NOT_STICKY when nothing is left to resume.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        L.d("Focus service: action=$action active=${FocusTimerState.isActive} running=${FocusTimerState.isRunning}")
        // 无进行中的会话：除结束命令外服务无事可做
        // A command sent through startForegroundService still enters the foreground once, or the
        // system stops the app.
        if (!FocusTimerState.isActive && action != ACTION_STOP) {
            // A sticky restart delivers a null intent, which did not come through
            // startForegroundService, so only real commands enter the foreground before stopping.
            if (intent != null) showForeground()
            stopSelf()
            return START_NOT_STICKY
        }
        when (action) {
            ACTION_HEARTBEAT -> {
                // A heartbeat re-asserts the foreground, wake lock and loop in case any was lost,
                // then tries a tick immediately instead of waiting for the loop.
                showForeground()
                acquireWakeLock()
                ensureLoop()
                syncTickIfNeeded(FocusTimerState.elapsedSeconds())
                return START_STICKY
            }
            ACTION_RESUME -> {
                // State is resumed first so the notification built by showForeground already shows
                // the running title and the Pause button.
                FocusTimerState.resume()
                acquireWakeLock()
                showForeground()
                ensureLoop()
                FocusWidgetProvider.refresh(applicationContext)
                return START_STICKY
            }
            ACTION_PAUSE -> {
                // Pausing first makes the rebuilt notification show Resume; with allowPaused, a
                // paused sync can still go out, but only for a newly due slot, because intervalDue
                // requires running.
                FocusTimerState.pause()
                // 暂停时把已计时长打点对账，暂停状态下也允许同步
                syncTickIfNeeded(FocusTimerState.elapsedSeconds(), allowPaused = true)
                // The CPU is not kept awake while paused; the loop keeps running only as long as
                // FocusTimerState.isActive stays true.
                releaseWakeLock()
                showForeground()
                ensureLoop()
                FocusWidgetProvider.refresh(applicationContext)
                return START_STICKY
            }
            ACTION_STOP -> {
                finish(auto = false)
                return START_NOT_STICKY
            }
        }
        // Reached for ACTION_START, and for a null or unknown action while a session is active,
        // such as a sticky restart.
        showForeground()
        acquireWakeLock()
        ensureLoop()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The loop is cancelled before the scope so it cannot post another notification or tick
        // while the lock is being released.
        loopJob?.cancel()
        releaseWakeLock()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Repeated calls with the same NOTIFICATION_ID replace the notification in place rather than
     * adding a second one.
     */
    private fun showForeground() {
        startForeground(NOTIFICATION_ID, buildNotification())
    }

    private fun ensureLoop() {
        // The same elapsed snapshot feeds the tick, the notification and the target check, so all
        // three agree within one pass.
        if (loopJob?.isActive == true) return
        loopJob = serviceScope.launch {
            while (FocusTimerState.isActive) {
                val snapshot = FocusTimerState.elapsedSeconds()
                syncTickIfNeeded(snapshot)
                refreshNotification(snapshot)
                // Widget refreshes are throttled to once per 5 seconds, while the notification
                // updates every second.
                val nowSec = System.currentTimeMillis() / 1000
                if (nowSec - lastWidgetRefreshAt >= 5) {
                    lastWidgetRefreshAt = nowSec
                    FocusWidgetProvider.refresh(applicationContext)
                }
                // Example: countdown with a 1500 s target keeps looping at 1499 s and finishes on
                // the pass that reads 1500 s or more; count-up sessions never end here.
                if (!FocusTimerState.countUp && snapshot >= FocusTimerState.targetSeconds) {
                    L.d("Focus target reached: ${snapshot}s (background)")
                    // finish cancels loopJob, which is this coroutine, so break is what guarantees
                    // no further pass even before the next suspension point.
                    finish(auto = true)
                    break
                }
                // delay is cancellable, so cancellation from finish or onDestroy ends the loop
                // here.
                delay(1000)
            }
        }
    }

    /**
     * Seconds, not millis, and only touched from the loop coroutine.
     */
    private var lastWidgetRefreshAt = 0L
    /** 对账失败重试退避：毫秒时间戳前不再发请求。 */
    @Volatile private var nextTickRetryAt = 0L

    /** Synchronized: the main thread's commands and the loop's ticks both call it. */
    @Synchronized
    private fun syncTickIfNeeded(elapsed: Int, allowPaused: Boolean = false) {
        // syncing stays true until the appScope request completes, so overlapping callers return
        // here instead of sending a second request.
        if (syncing) return
        val running = FocusTimerState.isRunning
        if (!running && !allowPaused) return
        val now = System.currentTimeMillis()
        // 失败退避窗口内不请求
        if (now < nextTickRetryAt) return
        // Example: elapsed 899 gives slot 2 and sends nothing new if two slots are already
        // settled; at 900 it gives slot 3, which is due.
        val targetSlot = elapsed / FOCUS_SETTLE_SECONDS
        val slotDue = targetSlot > FocusTimerState.settledSlotCount()
        // Interval ticks require a running timer and at least 60 000 ms since the last success.
        val intervalDue = running
            && now - lastSyncAt >= HEARTBEAT_INTERVAL_MS
        if (!slotDue && !intervalDue) return
        // 5 分钟槽位入账前先占位，防止重复结算
        if (slotDue && !FocusTimerState.claimSlot(targetSlot)) return
        syncing = true
        // The record id is captured before launching, so a clear during the request does not
        // change which record is reported.
        val id = FocusTimerState.recordId
        App.appScope.launch {
            try {
                // The elapsed sent is the caller's snapshot, not a fresh read, matching the slot
                // computed from it.
                val response = repository.tick(id, elapsed)
                lastSyncAt = System.currentTimeMillis()
                // The slot is committed only after a successful response; the catch block aborts
                // it so a later call can claim the same slot again.
                if (slotDue) FocusTimerState.commitSlot(targetSlot)
                val gained = response.gained ?: 0
                if (gained > 0) {
                    val score = response.dailyScore?.toModel(LocalDate.now())
                    val user = response.user?.toUser()
                    L.d("Focus tick: elapsed=$elapsed gained=$gained earned=${response.record?.earnedScore}")
                    FocusTimerState.emit(FocusTimerEvent.MinuteSettled(score, gained, user))
                    if (score != null) {
                        WidgetDataStore.syncScore(applicationContext, score, gained)
                        FocusWidgetProvider.scheduleGainBadgeClear(applicationContext)
                        FocusWidgetProvider.refresh(applicationContext)
                    }
                    // 用户不在专注界面时由服务播放提示音
                    if (!SoundSettings.focusScreenVisible) {
                        // The slot number modulo 10 picks a value from 0 to 9; for example slot 12
                        // passes 2. Interval-only ticks still pass their current slot.
                        EnergySound.playInject(targetSlot % 10)
                    }
                }
            } catch (e: Exception) {
                if (slotDue) FocusTimerState.abortSlot(targetSlot)
                // 失败后 5 秒内不再重试
                nextTickRetryAt = System.currentTimeMillis() + 5_000L
                L.e("Failed to sync focus tick (retry later)", e)
            } finally {
                // Runs after success and failure alike, so a thrown request never leaves syncing
                // stuck at true.
                syncing = false
            }
        }
    }

    /**
     * PARTIAL_WAKE_LOCK：不点亮屏幕，只保证 CPU（和内存里的计时协程）在息屏后继续跑。
     * 超时 12h 兜底：任何退出路径忘记释放也会自动回收。
     */
    private fun acquireWakeLock() {
        // A held lock is reused; since it is not reference-counted, extra acquires would gain
        // nothing.
        if (wakeLock?.isHeld == true) return
        val pm = getSystemService(PowerManager::class.java) ?: return
        val lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bellerio:focus_timer")
        // Without reference counting, a single release frees the lock however many times
        // acquireWakeLock ran.
        lock.setReferenceCounted(false)
        try {
            // 12 hours is 43 200 000 ms, after which the system drops the lock even if no release
            // happens.
            lock.acquire(12L * 60 * 60 * 1000)
        } catch (e: Exception) {
            L.e("Failed to acquire focus wake lock", e)
        }
        // Stored even when acquire threw, so releaseWakeLock's isHeld check decides whether
        // anything is released.
        wakeLock = lock
    }

    private fun releaseWakeLock() {
        try {
            wakeLock?.takeIf { it.isHeld }?.release()
        } catch (e: Exception) {
            L.e("Failed to release focus wake lock", e)
        }
        wakeLock = null
    }

    private fun finish(auto: Boolean) {
        // 自然完成与手动停止同时命中（到点即按按钮）时只结算一次
        if (!FocusTimerState.tryClaimFinish()) {
            stopSelf()
            return
        }
        val recordId = FocusTimerState.recordId
        val target = FocusTimerState.targetSeconds
        // 正计时按实际时长结算；倒计时最多按目标时长结算
        val elapsed = when {
            // Count-up settles the real duration; countdown is capped, so 1502 s against a 1500 s
            // target settles as 1500.
            FocusTimerState.countUp -> FocusTimerState.elapsedSeconds()
            else -> FocusTimerState.elapsedSeconds().coerceAtMost(target)
        }
        val ids = FocusTimerState.todoIds

        // Clearing before cancelling the loop means a loop pass that is still running sees
        // isActive as false and exits.
        FocusTimerState.clear()
        loopJob?.cancel()
        releaseWakeLock()
        FocusTimerState.emit(FocusTimerEvent.Finished(ids, elapsed, auto))
        // 用户不在专注界面时由服务播放提示音，避免双发
        if (!SoundSettings.focusScreenVisible) {
            EnergySound.playDing()
        }

        // STOP_FOREGROUND_REMOVE also removes the ongoing timer notification, leaving only the
        // completion or bonus notices.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        // 刷新专注组件，清掉残留的进行中状态
        FocusWidgetProvider.refresh(applicationContext)

        // The completion notice appears only for automatic finishes; a manual stop posts none.
        if (auto) notifyCompleted(elapsed)

        // App.appScope keeps this request alive after stopSelf triggers onDestroy and cancels
        // serviceScope.
        App.appScope.launch {
            try {
                val response = repository.stop(recordId, elapsed)
                val bonus = response.bonus ?: 0
                L.d("Focus stopped: record=$recordId elapsed=$elapsed auto=$auto bonus=$bonus")
                if (bonus > 0) {
                    val score = response.dailyScore?.toModel(LocalDate.now())
                    val user = response.user?.toUser()
                    FocusTimerState.emit(FocusTimerEvent.BonusEarned(bonus, score, user))
                    // 用户不在专注界面时由服务播放提示音并发通知
                    if (!SoundSettings.focusScreenVisible) {
                        EnergySound.playCelebrate()
                        notifyFocusBonus(bonus)
                    }
                }
            } catch (e: Exception) {
                L.e("Failed to stop focus", e)
            }
        }
    }

    private fun createChannel() {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as is, so later changes to name or importance here do not
        // apply to it.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        // IMPORTANCE_LOW：常驻计时通知，不发声、不打扰
        val channel = NotificationChannel(
            CHANNEL_ID, getString(R.string.focus_notification_channel),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            setShowBadge(false)
            setSound(null, null)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The default argument reads the elapsed time fresh; the loop passes its own snapshot instead.
     */
    private fun buildNotification(elapsed: Int = FocusTimerState.elapsedSeconds()): Notification {
        val paused = FocusTimerState.isPaused
        val countUp = FocusTimerState.countUp
        val target = FocusTimerState.targetSeconds
        // Example: target 1500, elapsed 600 gives remaining 900, shown as 15:00, with
        // targetMinutes 25; a 30 s target still shows 1 minute.
        val remaining = (target - elapsed).coerceAtLeast(0)
        val targetMinutes = (target / 60).coerceAtLeast(1)
        // 正计时显示已专注时长；倒计时显示剩余时长与目标分钟数
        val text = if (countUp) {
            getString(R.string.focus_notification_count_up_text, formatDuration(elapsed))
        } else {
            getString(
                R.string.focus_notification_text,
                formatDuration(remaining),
                targetMinutes
            )
        }

        // Request codes 0 to 4 across this class keep each PendingIntent distinct, and
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        val openIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // One button toggles: it sends whichever action reverses the current paused state.
        val toggleAction = if (paused) ACTION_RESUME else ACTION_PAUSE
        val toggleLabel = getString(
            if (paused) R.string.focus_notification_resume else R.string.focus_notification_pause
        )
        val togglePi = PendingIntent.getService(
            this, 1, Intent(this, FocusTimerService::class.java).setAction(toggleAction),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopPi = PendingIntent.getService(
            this, 2, Intent(this, FocusTimerService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // Rebuilt every second by the loop, so it stays silent and alerts only once.
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle(
                getString(
                    if (paused) R.string.focus_notification_paused
                    else R.string.focus_notification_running
                )
            )
            .setContentText(text)
            .setContentIntent(openIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .addAction(0, toggleLabel, togglePi)
            .addAction(0, getString(R.string.focus_notification_stop), stopPi)
            // 正计时无预设时长，进度条无意义
        if (!countUp) {
            // Max is at least 1 and progress is clamped to 0 through target, so a zero target or
            // an overrun cannot give an invalid bar.
            builder.setProgress(
                FocusTimerState.targetSeconds.coerceAtLeast(1),
                elapsed.coerceIn(0, FocusTimerState.targetSeconds),
                false
            )
        }
        return builder.build()
    }

    /**
     * Uses notify rather than startForeground, so per-second updates do not repeat the foreground
     * transition.
     */
    private fun refreshNotification(elapsed: Int = FocusTimerState.elapsedSeconds()) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        try {
            manager.notify(NOTIFICATION_ID, buildNotification(elapsed))
        } catch (e: Exception) {
            L.e("Failed to update focus notification", e)
        }
    }

    /** 专注结束奖励提醒，沿用专注计时通道。 */
    private fun notifyFocusBonus(bonus: Int) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Posted with its own id, so it stays visible after stopForeground removes the timer
        // notification.
        val openIntent = PendingIntent.getActivity(
            this,
            4,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle(getString(R.string.focus_bonus_notification_title))
            .setContentText(getString(R.string.focus_bonus_notification_text, bonus))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            manager.notify(BONUS_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            L.e("Failed to show focus bonus notification", e)
        }
    }

    /** 后台自动完成时的“专注完成”通知。 */
    private fun notifyCompleted(elapsed: Int) {
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // Request code 3 keeps this content intent separate from the timer and bonus ones.
        val openIntent = PendingIntent.getActivity(
            this,
            3,
            Intent(this, MainActivity::class.java)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_focus)
            .setContentTitle(getString(R.string.focus_notification_done_title))
            .setContentText(getString(R.string.focus_notification_done_text, formatDuration(elapsed)))
            .setContentIntent(openIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        try {
            manager.notify(COMPLETE_NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            L.e("Failed to show focus completed notification", e)
        }
    }

    /**
     * The action strings are shared with callers outside the service; the IDs and timings stay
     * private.
     */
    companion object {
        private const val CHANNEL_ID = "focus_timer"
        private const val NOTIFICATION_ID = 1001
        /** 专注完成通知。 */
        private const val COMPLETE_NOTIFICATION_ID = 1002
        /** 结束奖励通知。 */
        private const val BONUS_NOTIFICATION_ID = 1003
        /**
         * One settlement slot is 300 seconds, or 5 minutes of elapsed focus.
         */
        private const val FOCUS_SETTLE_SECONDS = 300
        /** 每 60 秒打点对账 */
        private const val HEARTBEAT_INTERVAL_MS = 60_000L

        const val ACTION_START = "com.bellerio.test.action.FOCUS_START"
        const val ACTION_HEARTBEAT = "com.bellerio.test.action.FOCUS_HEARTBEAT"
        const val ACTION_RESUME = "com.bellerio.test.action.FOCUS_RESUME"
        const val ACTION_PAUSE = "com.bellerio.test.action.FOCUS_PAUSE"
        const val ACTION_STOP = "com.bellerio.test.action.FOCUS_STOP"

        fun start(context: Context) {
            val intent = Intent(context, FocusTimerService::class.java).setAction(ACTION_START)
            // Goes through startForegroundService, so onStartCommand must reach startForeground
            // even when no session is active.
            ContextCompat.startForegroundService(context, intent)
        }

        fun sendAction(context: Context, action: String) {
            val intent = Intent(context, FocusTimerService::class.java).setAction(action)
            // STOP 仅作用于已运行的服务，用普通 startService 投递。
            try {
                // STOP goes through plain startService, which carries no foreground obligation if
                // the service is already gone.
                if (action == ACTION_STOP) context.startService(intent)
                else ContextCompat.startForegroundService(context, intent)
            } catch (e: Exception) {
                L.e("Failed to send focus service action: $action", e)
            }
        }

        /** 计时进行中时向服务发送一次心跳。 */
        fun heartbeat(context: Context) {
            // Heartbeats are skipped while paused or idle, so they never start the service without
            // a running session.
            if (!FocusTimerState.isRunning) return
            sendAction(context, ACTION_HEARTBEAT)
        }

        private fun formatDuration(seconds: Int): String {
            // Examples: 3725 gives 1:02:05, 65 gives 01:05, and negative input is treated as 0,
            // giving 00:00.
            val total = seconds.coerceAtLeast(0)
            val h = total / 3600
            val m = total % 3600 / 60
            val s = total % 60
            return if (h > 0) String.format("%d:%02d:%02d", h, m, s)
            else String.format("%02d:%02d", m, s)
        }
    }
}

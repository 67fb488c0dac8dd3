/*
 * Holds one focus session in a process-wide singleton and mirrors it to SharedPreferences so a
 * restarted process can pick it up again. init loads the saved values once; begin starts a
 * session, pause, resume and setTargetSeconds change it, and clear wipes both memory and storage.
 * Elapsed time is worked out from the wall-clock start, the summed pause time and any open pause
 * start, with no ticking counter. Per-minute settlement goes through claimSlot, then commitSlot or
 * abortSlot; tryClaimFinish hands the end of a session to the first caller. Events go out through
 * a shared flow.
 */
package com.bellerio.test.service

import android.content.Context
import android.content.SharedPreferences
import com.bellerio.test.utils.L
import kotlinx.coroutines.flow.MutableSharedFlow

object FocusTimerState {
    private const val PREFS_NAME = "focus_timer_state"
    private const val KEY_RECORD_ID = "record_id"
    private const val KEY_TARGET = "target_seconds"
    private const val KEY_COUNT_UP = "count_up"
    private const val KEY_START = "start_wall_ms"
    private const val KEY_PAUSED_ACCUM = "paused_accum_ms"
    private const val KEY_PAUSE_START = "pause_start_wall_ms"
    private const val KEY_SETTLED_SLOT = "settled_slot"
    private const val KEY_SCORE = "score_per_minute"
    private const val KEY_TODO_IDS = "todo_ids"

    /**
     * Stays null until init, and every save or clear before that skips storage because of the safe
     * calls.
     */
    private var prefs: SharedPreferences? = null

    @Volatile
    var recordId: Long = 0L
        private set

    /** 目标时长的秒数；正计时专注为 0 */
    @Volatile
    var targetSeconds: Int = 0
        private set

    /** 是否为正计时模式 */
    @Volatile
    var countUp: Boolean = false
        private set

    @Volatile
    var startWallMs: Long = 0L
        private set

    @Volatile
    var pausedAccumMs: Long = 0L
        private set

    @Volatile
    var pauseStartWallMs: Long = 0L
        private set

    @Volatile
    var scorePerMinute: Int = 1
        private set

    @Volatile
    var todoIds: List<Int> = emptyList()
        private set

    /** 已结算的 slot；claimSlot 先占位（pendingSlot），commitSlot 后生效。 */
    private var settledSlot: Int = 0
    /**
     * Neither pendingSlot nor finishing is persisted; load sets both to their defaults, so an
     * in-flight claim or finish does not survive a restart.
     */
    private var pendingSlot: Int = 0
    private var finishing: Boolean = false

    val events = MutableSharedFlow<FocusTimerEvent>(extraBufferCapacity = 16)

    /**
     * A session exists only while recordId is positive; clear and resetForTest set it back to 0.
     */
    val isActive: Boolean get() = recordId > 0L
    /**
     * A nonzero pauseStartWallMs both marks the pause and stores when it began.
     */
    val isPaused: Boolean get() = isActive && pauseStartWallMs > 0L
    val isRunning: Boolean get() = isActive && !isPaused

    fun init(context: Context) {
        // Later calls return here and do not reload from storage.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        load()
    }

    private fun load() {
        val p = prefs ?: return
        recordId = p.getLong(KEY_RECORD_ID, 0L)
        targetSeconds = p.getInt(KEY_TARGET, 0)
        startWallMs = p.getLong(KEY_START, 0L)
        pausedAccumMs = p.getLong(KEY_PAUSED_ACCUM, 0L)
        pauseStartWallMs = p.getLong(KEY_PAUSE_START, 0L)
        settledSlot = p.getInt(KEY_SETTLED_SLOT, 0)
        scorePerMinute = p.getInt(KEY_SCORE, 1)
        // Ids are stored as one comma-joined string, and pieces that do not parse as Int are
        // dropped.
        todoIds = p.getString(KEY_TODO_IDS, null)
            ?.split(',')
            ?.mapNotNull { it.toIntOrNull() }
            ?: emptyList()
        countUp = p.getBoolean(KEY_COUNT_UP, false)
        pendingSlot = 0
        finishing = false
        if (isActive) {
            L.d("Focus timer restored: record=$recordId elapsed=${elapsedSeconds()}s running=$isRunning")
        }
    }

    private fun save() {
        prefs?.edit()
            ?.putLong(KEY_RECORD_ID, recordId)
            ?.putInt(KEY_TARGET, targetSeconds)
            ?.putLong(KEY_START, startWallMs)
            ?.putLong(KEY_PAUSED_ACCUM, pausedAccumMs)
            ?.putLong(KEY_PAUSE_START, pauseStartWallMs)
            ?.putInt(KEY_SETTLED_SLOT, settledSlot)
            ?.putInt(KEY_SCORE, scorePerMinute)
            ?.putString(KEY_TODO_IDS, todoIds.joinToString(","))
            ?.putBoolean(KEY_COUNT_UP, countUp)
            ?.apply()
    }

    /**
     * Replaces any current session outright, resetting the pause, slot and finish markers before
     * persisting.
     */
    @Synchronized
    fun begin(
        recordId: Long,
        targetSeconds: Int,
        scorePerMinute: Int,
        todoIds: List<Int>,
        countUp: Boolean = false,
        now: Long = System.currentTimeMillis()
    ) {
        this.recordId = recordId
        this.countUp = countUp
        // A countdown keeps at least 1 second, so begin(..., 0, ...) without countUp gives a
        // 1-second target.
        this.targetSeconds = if (countUp) 0 else targetSeconds.coerceAtLeast(1)
        this.scorePerMinute = scorePerMinute
        this.todoIds = todoIds
        this.startWallMs = now
        this.pausedAccumMs = 0L
        this.pauseStartWallMs = 0L
        this.settledSlot = 0
        this.pendingSlot = 0
        this.finishing = false
        save()
    }

    /**
     * 运行中调整总时长。传 ≤0 切换为正计时，传 >0 切换为倒计时（至少 60 秒）；
     * 已读秒保留，已暂停则保持暂停。未激活时忽略。
     */
    @Synchronized
    fun setTargetSeconds(seconds: Int) {
        if (!isActive) return
        countUp = seconds <= 0
        // The floor here is 60 seconds, unlike begin: 30 becomes 60, and 0 or less switches to
        // count-up with target 0.
        targetSeconds = if (countUp) 0 else seconds.coerceAtLeast(60)
        save()
    }

    fun elapsedSeconds(now: Long = System.currentTimeMillis()): Int =
        elapsedSecondsAt(now, startWallMs, pausedAccumMs, pauseStartWallMs)

    @Synchronized
    fun pause(now: Long = System.currentTimeMillis()) {
        if (!isActive || isPaused) return
        pauseStartWallMs = now
        save()
    }

    @Synchronized
    fun resume(now: Long = System.currentTimeMillis()) {
        if (!isActive || !isPaused) return
        // Pausing at 10_000 and resuming at 25_000 adds 15_000 ms; a clock that moved backwards
        // adds 0.
        pausedAccumMs += (now - pauseStartWallMs).coerceAtLeast(0L)
        pauseStartWallMs = 0L
        save()
    }

    /** 抢占结束处理权；未激活或已在结束中时返回 false。 */
    @Synchronized
    fun tryClaimFinish(): Boolean {
        // Once set, finishing is cleared only by begin, clear, load or resetForTest.
        if (!isActive || finishing) return false
        finishing = true
        return true
    }

    /** 本地先占位 claim（防双触发），成功后 commit，失败 abort 重新放行。 */
    @Synchronized
    fun claimSlot(slot: Int): Boolean {
        // Rejects slots at or below the last committed one and the slot already pending. Only one
        // slot can be pending, so a new claim replaces the old one.
        if (!isActive || slot <= settledSlot || slot == pendingSlot) return false
        pendingSlot = slot
        return true
    }

    @Synchronized
    fun commitSlot(slot: Int) {
        // settledSlot only moves forward, so committing an older slot keeps the higher value.
        if (slot > settledSlot) settledSlot = slot
        if (pendingSlot == slot) pendingSlot = 0
        save()
    }

    @Synchronized
    fun abortSlot(slot: Int) {
        // Releases the pending marker only if it still belongs to this slot, so the slot can be
        // claimed again.
        if (pendingSlot == slot) pendingSlot = 0
    }

    fun settledSlotCount(): Int = settledSlot

    @Synchronized
    fun clear() {
        recordId = 0L
        targetSeconds = 0
        countUp = false
        startWallMs = 0L
        pausedAccumMs = 0L
        pauseStartWallMs = 0L
        scorePerMinute = 1
        todoIds = emptyList()
        settledSlot = 0
        pendingSlot = 0
        finishing = false
        // Removes every key in this preferences file, not only the ones written by save.
        prefs?.edit()?.clear()?.apply()
    }

    fun emit(event: FocusTimerEvent) {
        // tryEmit never suspends; if the 16 extra buffer slots are full, it returns false and the
        // event is lost.
        events.tryEmit(event)
    }

    /** 单测用：清空内存状态（无 prefs）。 */
    internal fun resetForTest() {
        recordId = 0L
        targetSeconds = 0
        countUp = false
        startWallMs = 0L
        pausedAccumMs = 0L
        pauseStartWallMs = 0L
        scorePerMinute = 1
        todoIds = emptyList()
        settledSlot = 0
        pendingSlot = 0
        finishing = false
    }
}

/**
 * 纯计算：当前已专注秒数。pauseStartMs>0 表示正在暂停中，按暂停起点封顶。
 */
internal fun elapsedSecondsAt(
    nowMs: Long,
    startMs: Long,
    pausedAccumMs: Long,
    pauseStartMs: Long
): Int {
    // A zero start means no session, so the result is 0.
    if (startMs <= 0L) return 0
    // While paused, time stops at the pause start: start 1_000, accumulated pause 5_000 and pause
    // start 40_000 give 34 seconds at any later now.
    val effectiveNow = if (pauseStartMs > 0L) pauseStartMs else nowMs
    val active = effectiveNow - startMs - pausedAccumMs
    // Without a pause and with now at 70_000, the same values give 64_000 ms, which is 64 seconds.
    // Division truncates, so partial seconds are dropped.
    return (active.coerceAtLeast(0L) / 1000L).toInt()
}

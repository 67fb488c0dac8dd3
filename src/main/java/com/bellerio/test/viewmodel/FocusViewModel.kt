/*
 * Mirrors a focus session held in the shared FocusTimerState object and driven by
 * FocusTimerService, exposing Compose snapshot state for the UI. start asks the repository for a
 * record, calls FocusTimerState.begin, starts the service and launches a one-second ticker that
 * copies elapsed time and run flags back through syncFromState. Pause and resume change the shared
 * state and send an action to the service, while stop only sends an action. The end of a session
 * arrives as a Finished event on FocusTimerState.events, which init collects and passes to the UI
 * callbacks. Other methods fetch the active-focus count, the study-room online total and the
 * timeline from repositories.
 */
package com.bellerio.test.viewmodel

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.App
import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.User
import com.bellerio.test.data.repository.FocusRepository
import com.bellerio.test.data.repository.StudyRoomRepository
import com.bellerio.test.network.StudyTimelineDto
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.service.FocusTimerEvent
import com.bellerio.test.service.FocusTimerService
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Both repositories default to new instances when the caller passes none.
 */
class FocusViewModel(
    private val repository: FocusRepository = FocusRepository(),
    private val studyRoomRepository: StudyRoomRepository = StudyRoomRepository(),
) : ViewModel() {

    /**
     * Resolved from App.instance on each access, so no Context is stored in the view model.
     */
    private val appContext: Context get() = App.instance.applicationContext

    /**
     * Target length in seconds; syncDefaults, applySettings and restoreFromState set it to 0
     * whenever count-up is chosen.
     */
    var focusDurationSeconds by mutableIntStateOf(User.DEFAULT_FOCUS_DURATION)
        private set
    var countUp by mutableStateOf(false)
        private set
    /**
     * Copied from FocusTimerState.elapsedSeconds() by syncFromState and reset to 0 when a Finished
     * event arrives.
     */
    var elapsedSeconds by mutableIntStateOf(0)
        private set
    var isRunning by mutableStateOf(false)
        private set
    var isPaused by mutableStateOf(false)
        private set
    var ambientEnabled by mutableStateOf(true)
        private set
    var selectedTodoIds by mutableStateOf<List<Int>>(emptyList())
        private set
    var isStarting by mutableStateOf(false)
        private set
    var startError by mutableStateOf<String?>(null)
        private set
    var activeFocusCount by mutableStateOf<Long?>(null)
        private set
    var studyRoomOnline by mutableStateOf<Int?>(null)
        private set
    var records by mutableStateOf<List<StudyTimelineDto>>(emptyList())
        private set
    var isLoadingRecords by mutableStateOf(false)
        private set
    var recordsLoadFailed by mutableStateOf(false)
        private set
    /**
     * A plain field, not snapshot state, used only to stop refreshActiveCount from launching
     * overlapping requests.
     */
    private var isLoadingActiveCount = false

    // Callbacks for UI events
    var onFocusFinished: ((todoIds: List<Int>, elapsedSeconds: Int, auto: Boolean) -> Unit)? = null
    /**
     * These callbacks are invoked from handleEvent; while one is null, its event is dropped
     * without effect.
     */
    var onFocusBonus: ((bonus: Int, dailyScore: DailyScore) -> Unit)? = null
    var onUserChanged: ((User) -> Unit)? = null
    var onMinuteEarned: ((DailyScore, gained: Int) -> Unit)? = null

    /**
     * True while running or paused; start, syncDefaults and applySettings' idle branch all depend
     * on it being false.
     */
    val isActive: Boolean get() = isRunning || isPaused

    private var tickerJob: Job? = null

    init {
        // 尝试恢复进行中的专注
        restoreFromState()

        // 订阅 Service 事件流
        viewModelScope.launch {
            FocusTimerState.events.collect { event ->
                handleEvent(event)
            }
        }
    }

    // ===== 公开操作 =====

    fun syncDefaults(user: User?) {
        // 仅在未启动时同步默认值
        if (!isActive) {
            // A saved 0 means count-up, as in applySettings.
            val saved = user?.focusDurationSeconds ?: User.DEFAULT_FOCUS_DURATION
            // Example: a saved 30 gives countUp false and a target of 60, a saved 0 gives count-up
            // with target 0, and a saved 1500 stays 1500.
            countUp = saved <= 0
            focusDurationSeconds = if (countUp) 0 else saved.coerceAtLeast(60)
            // 如果 Service 中仍有进行中的专注，从其状态恢复
            if (FocusTimerState.isActive) {
                // A session still live in the shared state overrides the user's saved mode and
                // target display.
                countUp = FocusTimerState.countUp
                if (countUp) focusDurationSeconds = 0
                syncFromState()
            }
        }
    }

    /**
     * Outside a session the input is only clamped locally; 0 or less selects count-up, and 45
     * becomes 60.
     */
    fun applySettings(durationSeconds: Int) {
        if (FocusTimerState.isActive) {
            // While a session runs, the service's state takes the new target (0 or less switches
            // it to count-up) and the UI follows that state.
            FocusTimerState.setTargetSeconds(durationSeconds)
            countUp = FocusTimerState.countUp
            // Read back from the shared state rather than from durationSeconds, so the UI shows
            // whatever setTargetSeconds stored.
            focusDurationSeconds = if (!countUp) FocusTimerState.targetSeconds else 0
            syncFromState()
        } else {
            countUp = durationSeconds <= 0
            focusDurationSeconds = if (countUp) 0 else durationSeconds.coerceAtLeast(60)
        }
    }

    fun toggleAmbient() {
        ambientEnabled = !ambientEnabled
    }

    fun updateAmbientEnabled(enabled: Boolean) {
        ambientEnabled = enabled
    }

    fun setSelectedTodos(ids: List<Int>) {
        selectedTodoIds = ids
    }

    fun start() {
        // isStarting blocks a second start while the repository call is still suspended.
        if (isActive || isStarting) return
        isStarting = true
        viewModelScope.launch {
            try {
                // Snapshots countUp, the duration and the todos so the request and the state passed
                // to begin agree, even if settings change during the suspending call.
                val isCountUp = countUp
                val durationSeconds = focusDurationSeconds
                val todoIds = selectedTodoIds
                // A count-up session sends 0 as its target to the repository.
                val record = repository.start(todoIds, if (isCountUp) 0 else durationSeconds)
                // A missing id throws here, so the catch below records startError and no session
                // is begun.
                val recordId = record.id ?: error("focus record id is null")
                FocusTimerState.begin(
                    recordId,
                    durationSeconds,
                    1,
                    todoIds,
                    isCountUp,
                )
                // The shared state is begun before the service is started and before
                // syncFromState, so the sync reads the new session.
                FocusTimerService.start(appContext)
                ActivationStore.markFocusStarted()
                L.d("Focus started: record=$recordId target=$durationSeconds countUp=$isCountUp todos=$todoIds")
                syncFromState()
                startUiTicker()
                refreshActiveCount()
            } catch (e: Exception) {
                L.e("Failed to start focus", e)
                // Falls back to the fixed message when readApiMessage yields null.
                startError = e.readApiMessage() ?: "开始专注失败，请稍后重试"
            } finally {
                // Runs on both success and failure, so a failed start can be retried.
                isStarting = false
            }
        }
    }

    fun clearStartError() {
        startError = null
    }

    fun pause() {
        // Does nothing unless the shared state is running; the shared state is changed directly
        // and the service is told afterwards.
        if (!FocusTimerState.isRunning) return
        FocusTimerState.pause()
        FocusTimerService.sendAction(appContext, FocusTimerService.ACTION_PAUSE)
        syncFromState()
        L.d("Focus paused at ${FocusTimerState.elapsedSeconds()}s")
    }

    fun resume() {
        if (!FocusTimerState.isPaused) return
        // A countdown paused at or past its target is not resumed: with target 1500 and elapsed
        // 1500 this returns.
        if (!FocusTimerState.countUp && FocusTimerState.elapsedSeconds() >= FocusTimerState.targetSeconds) return
        FocusTimerState.resume()
        FocusTimerService.sendAction(appContext, FocusTimerService.ACTION_RESUME)
        syncFromState()
        L.d("Focus resumed at ${FocusTimerState.elapsedSeconds()}s")
    }

    fun stop() {
        if (!FocusTimerState.isActive) return
        L.d("Focus stop requested at ${FocusTimerState.elapsedSeconds()}s")
        // UI fields are not reset here; they are cleared only when the Finished event reaches
        // handleEvent.
        FocusTimerService.sendAction(appContext, FocusTimerService.ACTION_STOP)
    }

    fun refreshActiveCount() {
        if (isLoadingActiveCount) return
        isLoadingActiveCount = true
        viewModelScope.launch {
            try {
                // On failure the previous count is kept and only logged.
                activeFocusCount = repository.activeCount()
            } catch (e: Exception) {
                L.e("Failed to load active focus count", e)
            } finally {
                isLoadingActiveCount = false
            }
        }
    }

    fun refreshStudyRoomOnline() {
        viewModelScope.launch {
            try {
                // On failure the previous total is kept; concurrent calls are not guarded.
                studyRoomOnline = studyRoomRepository.onlineTotal()
            } catch (e: Exception) {
                L.e("Failed to load study room online total", e)
            }
        }
    }

    fun refreshActiveCountAfterHeartbeat() {
        if (!FocusTimerState.isRunning) {
            refreshActiveCount()
            return
        }
        // While running, a heartbeat is sent first and the count is read 900 ms later.
        FocusTimerService.heartbeat(appContext)
        viewModelScope.launch {
            delay(900)
            refreshActiveCount()
        }
    }

    fun loadRecords() {
        if (isLoadingRecords) return
        isLoadingRecords = true
        // The failure flag is cleared at the start of every attempt; on failure records keeps its
        // previous list.
        recordsLoadFailed = false
        viewModelScope.launch {
            try {
                records = repository.timeline()
                L.d("Study timeline loaded: ${records.size}")
            } catch (e: Exception) {
                L.e("Failed to load study timeline", e)
                recordsLoadFailed = true
            } finally {
                isLoadingRecords = false
            }
        }
    }

    // ===== 内部逻辑 =====

    fun restoreFromState() {
        // Called from init and publicly; it does nothing when no session is active in the shared
        // state.
        if (!FocusTimerState.isActive) return
        selectedTodoIds = FocusTimerState.todoIds
        countUp = FocusTimerState.countUp
        focusDurationSeconds = if (countUp) 0 else FocusTimerState.targetSeconds
        // A countdown that reached its target while no UI was observing is stopped rather than
        // resumed, so ticker and service are not restarted.
        if (!countUp && FocusTimerState.elapsedSeconds() >= FocusTimerState.targetSeconds) {
            L.d("Focus already reached target while inactive, finishing")
            FocusTimerService.sendAction(appContext, FocusTimerService.ACTION_STOP)
            return
        }
        syncFromState()
        FocusTimerService.start(appContext)
        startUiTicker()
        L.d("Focus session restored: elapsed=${elapsedSeconds}s")
    }

    private fun startUiTicker() {
        // Cancelling the previous job keeps a single ticker loop alive.
        tickerJob?.cancel()
        tickerJob = viewModelScope.launch {
            while (true) {
                // isActive is read before syncing, so the last pass still copies the final state
                // and then the loop exits.
                val active = FocusTimerState.isActive
                syncFromState()
                if (!active) break
                delay(1000)
            }
        }
    }

    private fun syncFromState() {
        elapsedSeconds = FocusTimerState.elapsedSeconds()
        isRunning = FocusTimerState.isRunning
        isPaused = FocusTimerState.isPaused
        // countUp is copied only during a session, so after it ends the user's chosen mode
        // remains.
        if (FocusTimerState.isActive) {
            countUp = FocusTimerState.countUp
        }
    }

    private fun handleEvent(event: FocusTimerEvent) {
        when (event) {
            is FocusTimerEvent.Finished -> {
                // The ticker is cancelled and the UI fields are reset before the UI callback runs.
                tickerJob?.cancel()
                elapsedSeconds = 0
                isRunning = false
                isPaused = false
                L.d("Focus finished: elapsed=${event.elapsedSeconds}s auto=${event.auto}")
                onFocusFinished?.invoke(event.todoIds, event.elapsedSeconds, event.auto)
                viewModelScope.launch {
                    // Waits 1.5 s before refreshing the active count.
                    delay(1500)
                    refreshActiveCount()
                }
            }
            is FocusTimerEvent.MinuteSettled -> {
                // Each payload field may be null; the matching callback runs only for present
                // values.
                event.user?.let { onUserChanged?.invoke(it) }
                event.dailyScore?.let { onMinuteEarned?.invoke(it, event.gained) }
            }
            is FocusTimerEvent.BonusEarned -> {
                event.user?.let { onUserChanged?.invoke(it) }
                L.d("Focus bonus earned: ${event.bonus}")
                event.dailyScore?.let { onFocusBonus?.invoke(event.bonus, it) }
            }
        }
    }
}

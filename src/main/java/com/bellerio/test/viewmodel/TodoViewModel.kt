package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.App
import com.bellerio.test.data.model.DailyScore
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.TodoSetTemplate
import com.bellerio.test.data.model.User
import com.bellerio.test.data.model.withSubTodoDone
import com.bellerio.test.data.repository.DailyScoreRepository
import com.bellerio.test.data.repository.TodoMetaRepository
import com.bellerio.test.data.repository.TodoRepository
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.network.toModel
import com.bellerio.test.network.toUser
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.L
import com.bellerio.test.widget.FocusWidgetProvider
import com.bellerio.test.widget.WidgetDataStore
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException
import com.google.gson.JsonParser

/**
 * The repositories default to new instances, so the ViewModel can be built without a factory,
 * while other instances can still be passed in.
 */
class TodoViewModel(
    private val repository: TodoRepository = TodoRepository(),
    private val dailyScoreRepository: DailyScoreRepository = DailyScoreRepository(),
    private val metaRepository: TodoMetaRepository = TodoMetaRepository()
) : ViewModel() {

    companion object {
        /**
         * normalizeDailyTarget applies this with take() after trimming, so a reward longer than 10
         * characters is cut to its first 10.
         */
        const val MAX_REWARD_LENGTH = 10
        /**
         * dailyTargetEditLimit and targetEditsLeft read this and VIP_TARGET_EDIT_LIMIT to cap how
         * many times a day's target may be edited.
         */
        const val NORMAL_TARGET_EDIT_LIMIT = 1
        const val VIP_TARGET_EDIT_LIMIT = 3
        const val NORMAL_SUB_TODO_LIMIT = 6
        const val VIP_SUB_TODO_LIMIT = 30
        /**
         * targetScoreFor returns this when no DailyScore has been loaded for the requested date.
         */
        const val DEFAULT_DAILY_TARGET = 200

        /** 目标达成粒子动画的兜底时长：超时后仍弹出奖励面板。 */
        private const val CELEBRATION_FALLBACK_DELAY_MS = 5000L
    }

    /**
     * Every write assigns a new list and never mutates the old one, so Compose sees each change
     * and recomposes.
     */
    var todoList by mutableStateOf<List<Todo>>(emptyList())
        private set
    var isSyncing by mutableStateOf(false)
        private set
    /**
     * Set only from a 409 response body in addTodo; the UI clears it with clearAddTodoLimitMessage
     * after showing it.
     */
    var addTodoLimitMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Holds one record per date; every write builds a new map with `+`, so a later record for the
     * same date replaces the earlier one.
     */
    private var scoreRecords by mutableStateOf<Map<LocalDate, DailyScore>>(emptyMap())
    /**
     * Plain set, not Compose state, that stops a second load for a date while one is in flight;
     * loadDailyScore removes the date in its finally block.
     */
    private val loadingScoreDates = mutableSetOf<LocalDate>()
    var showGoalCelebration by mutableStateOf(false)
        private set
    var celebrationReward by mutableStateOf("")
        private set
    var celebrationGoalBonus by mutableStateOf(0)
        private set
    /**
     * The token comes from System.currentTimeMillis, so two grants with the same point value still
     * produce distinct objects for the UI.
     */
    var luckyCelebration by mutableStateOf<LuckyCelebration?>(null)
        private set

    // 移动昨日待办的确认弹窗数据（非空时显示弹窗）
    var yesterdayMovePrompt by mutableStateOf<List<Todo>?>(null)
        private set

    // 新手 & 每日活动
    var isClaimingActivation by mutableStateOf(false)
        private set
    var activationNotice by mutableStateOf<String?>(null)
        private set
    var syncError by mutableStateOf<String?>(null)
        private set
    var todoCategories by mutableStateOf<List<String>>(emptyList())
        private set

    // 当前已加载待办与积分的用户 ID；切换账号时用于丢弃旧用户数据
    private var loadedUserId: String? = null
    /**
     * Blocks a second dailyEntry request for the same user; it is reset on account change, on
     * logout and when the request fails.
     */
    private var dailyEntryClaimed = false
    /**
     * True between notifyGoalReached and the flush that shows the panel; it stays private so the
     * panel appears only through flushPendingCelebration.
     */
    private var pendingGoalCelebration = false

    /**
     * A blank ID counts as no user, the same as null.
     */
    val hasUser: Boolean
        get() = !loadedUserId.isNullOrBlank()

    fun clearAddTodoLimitMessage() {
        addTodoLimitMessage = null
    }

    fun scoreRecordFor(date: LocalDate): DailyScore? = scoreRecords[date]

    fun hasLoadedScore(date: LocalDate): Boolean = scoreRecords.containsKey(date)

    fun targetScoreFor(date: LocalDate): Int = scoreRecords[date]?.targetScore ?: DEFAULT_DAILY_TARGET

    fun rewardFor(date: LocalDate): String = scoreRecords[date]?.reward.orEmpty()

    fun scoreFor(date: LocalDate): Int = scoreRecords[date]?.currentScore ?: completedScoreFor(date)

    /**
     * For example, a score of 150 against the default target of 200 gives 0.75, and 250 is clamped
     * to 1.0 by goalProgress.
     */
    fun progressFor(date: LocalDate): Float {
        return goalProgress(scoreFor(date), targetScoreFor(date))
    }

    /** 粒子动画结束后由 UI 调用，真正弹出目标达成奖励面板。 */
    fun flushPendingCelebration() {
        // Clearing the flag makes a second call a no-op, so when the UI flushes first, the
        // fallback timer later does nothing.
        if (!pendingGoalCelebration) return
        pendingGoalCelebration = false
        showGoalCelebration = true
        L.d("Goal celebration shown after particles")
    }

    /** 记录达成金币与奖励，等待粒子动画结束后再弹出面板；若未被提前触发，会在 [CELEBRATION_FALLBACK_DELAY_MS] 后自动弹出。 */
    fun notifyGoalReached(record: DailyScore) {
        celebrationReward = record.reward
        celebrationGoalBonus = record.goalBonus
        pendingGoalCelebration = true
        L.d("Goal reached (external), waiting particles, reward=${record.reward.ifBlank { "无" }}, bonus=${record.goalBonus}")
        // This timer is not cancelled; it relies on the pending flag being already cleared if the
        // UI flushed earlier.
        viewModelScope.launch {
            delay(CELEBRATION_FALLBACK_DELAY_MS)
            flushPendingCelebration()
        }
    }

    /**
     * Stores an externally obtained record directly, with no celebration check.
     */
    fun applyDailyScore(record: DailyScore) {
        scoreRecords = scoreRecords + (record.date to record)
    }

    fun clearActivationNotice() {
        activationNotice = null
    }

    // 一次性新手任务领取
    fun claimActivation(onUserUpdated: (User?) -> Unit = {}) {
        // The flag blocks repeated taps while a claim is in flight; the finally block always
        // resets it.
        if (isClaimingActivation) return
        isClaimingActivation = true
        viewModelScope.launch {
            try {
                val result = NetworkModule.activationApiService.claim()
                // The claim is marked locally only after the request returns without throwing.
                ActivationStore.markClaimed()
                activationNotice = "新手任务完成！+${result.coins} 金币已到账"
                // 金币变更，由调用方刷新用户资料
                onUserUpdated(null)
            } catch (e: Exception) {
                L.e("Failed to claim activation reward", e)
                // Shows the server's message when readApiMessage extracts one, otherwise a generic
                // retry text.
                activationNotice = readApiMessage(e) ?: "领取失败，请稍后重试"
            } finally {
                isClaimingActivation = false
            }
        }
    }

    /** 领取每日进入奖励，并根据结果决定是否弹出昨日待办移动确认。 */
    fun claimDailyEntry(onUserUpdated: (User) -> Unit = {}) {
        // The flag is set before the coroutine starts, so calls made while the request is running
        // return here.
        if (!hasUser || dailyEntryClaimed) return
        dailyEntryClaimed = true
        viewModelScope.launch {
            try {
                val result = dailyScoreRepository.dailyEntry()
                result.dailyScore?.let { record ->
                    scoreRecords = scoreRecords + (record.date to record)
                }
                result.user?.let { onUserUpdated(it.toUser()) }
                // A lucky animation is shown only for a first grant with a positive gain; a repeat
                // visit or zero points shows nothing.
                if (!result.alreadyGranted && result.gained > 0) {
                    luckyCelebration = LuckyCelebration(points = result.gained, token = System.currentTimeMillis())
                    L.d("Daily lucky granted: ${result.gained}")
                }
                if (result.askMove && result.yesterdayTodos.isNotEmpty()) {
                    yesterdayMovePrompt = result.yesterdayTodos
                }
            } catch (e: Exception) {
                dailyEntryClaimed = false // 失败允许下次进入重试
                L.e("Failed to claim daily entry", e)
            }
        }
    }

    fun consumeLuckyCelebration() {
        luckyCelebration = null
    }

    /** 处理昨日待办移动确认：确认后把昨日待办批量移到今天。 */
    fun resolveYesterdayPrompt(move: Boolean) {
        // The prompt is cleared before any network call, so the dialog closes whether the user
        // confirms or declines.
        val candidates = yesterdayMovePrompt ?: return
        yesterdayMovePrompt = null
        if (!move || candidates.isEmpty()) return
        viewModelScope.launch {
            try {
                val moved = repository.moveYesterdayToToday()
                L.d("Yesterday todos moved: $moved")
                fetchTodos()
            } catch (e: Exception) {
                L.e("Failed to move yesterday todos", e)
            }
        }
    }

    /**
     * For example, a VIP with 1 recorded edit gets 3 - 1 = 2; with no record, the full limit is
     * returned; a negative result is raised to 0.
     */
    fun targetEditsLeft(date: LocalDate, isVip: Boolean): Int {
        val limit = dailyTargetEditLimit(isVip)
        return (limit - (scoreRecords[date]?.targetEditCount ?: 0)).coerceAtLeast(0)
    }

    private fun isSameUser(userId: String?): Boolean = loadedUserId == userId

    /**
     * For the same user it only refetches and keeps the loaded state; for a different user it
     * clears first; a null or blank ID logs out.
     */
    fun refreshTodos(userId: String?) {
        if (!userId.isNullOrBlank()) {
            if (!isSameUser(userId)) {
                todoList = emptyList()
                syncError = null
                showGoalCelebration = false
                pendingGoalCelebration = false
                scoreRecords = emptyMap()
                celebrationReward = ""
                celebrationGoalBonus = 0
                todoCategories = emptyList()
                dailyEntryClaimed = false
                luckyCelebration = null
                yesterdayMovePrompt = null
            }
            loadedUserId = userId
            fetchTodos()
        } else {
            loadedUserId = null
            todoList = emptyList()
            syncError = null
            showGoalCelebration = false
            pendingGoalCelebration = false
            scoreRecords = emptyMap()
            celebrationReward = ""
            celebrationGoalBonus = 0
            todoCategories = emptyList()
            dailyEntryClaimed = false
            luckyCelebration = null
            yesterdayMovePrompt = null
            L.i("Todo: logged out, skip fetching and clear list")
            // Logout also marks the widget as logged out and redraws it.
            clearWidget()
        }
    }

    /** 把当前待办列表与当天积分写入小组件数据 */
    private fun syncWidget() {
        // Uses the application context and today's score record; any exception is ignored, so a
        // widget error never interrupts the list update that called it.
        try {
            val context = App.instance
            WidgetDataStore.syncTodos(context, todoList, scoreRecordFor(LocalDate.now()))
            FocusWidgetProvider.refresh(context)
        } catch (e: Exception) {
            // 小组件同步失败时忽略
        }
    }

    private fun clearWidget() {
        try {
            WidgetDataStore.setLoggedIn(App.instance, false)
            FocusWidgetProvider.refresh(App.instance)
        } catch (e: Exception) { }
    }

    private fun fetchTodos() {
        // A call made while a sync runs is dropped, not queued.
        if (isSyncing) return
        isSyncing = true
        viewModelScope.launch {
            try {
                if (hasUser) {
                    todoList = repository.getMyTodos()
                    syncError = null
                    L.d("Successfully refreshed ${todoList.size} todos")
                    syncWidget()
                }
            } catch (e: Exception) {
                L.e("Failed to refresh todos", e)
                syncError = toSyncMessage(e)
            } finally {
                isSyncing = false
            }
        }
    }

    /**
     * An HTTP 401 maps to a re-login message, any other HTTP status to a message with its code,
     * and anything else to a network message.
     */
    private fun toSyncMessage(error: Exception): String {
        return if (error is HttpException) {
            if (error.code() == 401) {
                "登录状态已失效，请重新登录"
            } else {
                "服务返回错误（HTTP ${error.code()}）"
            }
        } else {
            "获取待办失败，请检查网络或后端服务"
        }
    }

    /**
     * When this returns false, callers return without invoking any of their callbacks, including
     * onFailed.
     */
    private fun requireLogin(action: String): Boolean {
        if (hasUser) return true
        L.i("Todo: skip $action because no user is logged in")
        return false
    }

    fun addTodo(todo: Todo) {
        if (!requireLogin("addTodo")) return
        viewModelScope.launch {
            try {
                val savedTodo = repository.add(todo)
                // Appended at the end; display order comes from sortTodosForDisplay, not from list
                // position.
                todoList = todoList + savedTodo
                ActivationStore.markTodoCreated()
                L.d("Successfully added todo: ${savedTodo.id}")
                syncWidget()
            } catch (e: Exception) {
                L.e("Failed to add todo", e)
                // 仅在明确触发后端上限规则时显示引导文案
                if (e is HttpException) {
                    // Only a 409 whose body carries a message sets the banner; other failures are
                    // only logged.
                    parseTargetLimitMessage(e)?.let { addTodoLimitMessage = it }
                }
            }
        }
    }

    // 为每个日期逐条添加同一待办
    fun addTodosForDates(todo: Todo, dates: List<LocalDate>) {
        if (!requireLogin("addTodosForDates")) return
        viewModelScope.launch {
            // The dates are added one by one; a failure for one date is logged and the loop
            // continues, and the widget is synced once at the end even if every add failed.
            for (date in dates) {
                try {
                    val savedTodo = repository.add(todo.copy(deadline = date))
                    todoList = todoList + savedTodo
                } catch (e: Exception) {
                    L.e("Failed to add todo for $date", e)
                }
            }
            syncWidget()
        }
    }

    fun updateTodo(updatedTodo: Todo) {
        if (!requireLogin("updateTodo")) return
        viewModelScope.launch {
            try {
                val remoteTodo = repository.update(updatedTodo)
                // Matched by the ID in the server's reply; if no entry has that ID, the list is
                // unchanged.
                todoList = todoList.map { if (it.id == remoteTodo.id) remoteTodo else it }
                L.d("Successfully updated todo: ${remoteTodo.id}")
                syncWidget()
            } catch (e: Exception) {
                L.e("Failed to update todo: ${updatedTodo.id}", e)
            }
        }
    }

    fun deleteTodo(todo: Todo) {
        if (!requireLogin("deleteTodo")) return
        viewModelScope.launch {
            try {
                repository.delete(todo.id)
                // The entry is removed locally only after the server delete succeeds.
                todoList = todoList.filter { it.id != todo.id }
                L.d("Successfully deleted todo: ${todo.id}")
                syncWidget()
            } catch (e: Exception) {
                L.e("Failed to delete todo: ${todo.id}", e)
            }
        }
    }

    // 从后端加载指定日期的积分记录(含目标、奖励、当前积分)
    fun loadDailyScore(date: LocalDate, force: Boolean = false) {
        // Without a user, every cached score record is discarded, not just the one for this date.
        if (!hasUser) {
            scoreRecords = emptyMap()
            return
        }
        // A cached date is skipped unless force is set.
        if (!force && scoreRecords.containsKey(date)) return
        // add returns false when the date is already loading, which drops duplicate concurrent
        // requests.
        if (!loadingScoreDates.add(date)) return
        viewModelScope.launch {
            try {
                val previousScore = scoreRecords[date]
                val record = dailyScoreRepository.load(date)
                // hasUser is checked again after the suspension, so a record that arrives after
                // logout is not stored.
                if (hasUser) {
                    scoreRecords = scoreRecords + (record.date to record)
                }
                // Celebrates only on a change from not completed to completed between the cached
                // and fresh record; a first load with no cached record never celebrates.
                if (previousScore != null && !previousScore.isCompleted && record.isCompleted) {
                    notifyGoalReached(record)
                }
                L.d("Daily score loaded: ${record.date} ${record.currentScore}/${record.targetScore} completed=${record.isCompleted}")
                // The widget shows only today's score, so loads for other dates skip the sync.
                if (record.date == LocalDate.now()) syncWidget()
            } catch (e: Exception) {
                L.e("Failed to load daily score for $date", e)
            } finally {
                loadingScoreDates.remove(date)
            }
        }
    }

    // 完成任务；onReward 在积分入账后回调，
    // onUserUpdated 通知调用方刷新用户资料。
    fun completeTodo(
        todo: Todo,
        onUserUpdated: () -> Unit = {},
        onFailed: () -> Unit = {},
        onReward: (awarded: Int, bonus: Int) -> Unit = { _, _ -> }
    ) {
        if (!requireLogin("completeTodo")) return
        if (todo.isCompleted) return
        val deadline = todo.deadline
        // Captured before launching, so shouldCelebrate compares against the state from before
        // this completion.
        val previousScore = scoreFor(deadline)           // 完成前的积分
        val previousTarget = targetScoreFor(deadline)
        viewModelScope.launch {
            try {
                val result = repository.complete(todo.id)
                val completedTodo = result.todo ?: todo.copy(isCompleted = true)
                todoList = todoList.map { if (it.id == completedTodo.id) completedTodo else it }
                val awarded = result.awardedScore ?: 0
                val bonus = result.bonusScore ?: 0
                L.d("Todo completed: ${completedTodo.id}, awarded=$awarded, bonus=$bonus, levelUp=${result.levelUp}")
                val record = result.dailyScore?.toModel(deadline)
                if (record != null) {
                    scoreRecords = scoreRecords + (record.date to record)
                    // 本次完成首次达成目标时记录庆祝
                    if (shouldCelebrate(previousScore, previousTarget, record)) {
                        notifyGoalReached(record)
                    }
                }
                syncWidget()
                // 有积分入账时回调入账数值
                if (awarded > 0 || bonus > 0) {
                    onReward(awarded, bonus)
                }
                // Called after every successful completion, even when no points were awarded.
                onUserUpdated()
            } catch (e: Exception) {
                L.e("Failed to complete todo: ${todo.id}", e)
                onFailed()
            }
        }
    }

    // 拉取待办分类列表
    fun loadTodoCategories() {
        if (!hasUser) return
        viewModelScope.launch {
            try {
                todoCategories = metaRepository.getCategories()
                L.d("Todo categories loaded: $todoCategories")
            } catch (e: Exception) {
                L.e("Failed to load todo categories", e)
            }
        }
    }

    // 新增待办分类（去除首尾空白），并使用返回的最新分类列表
    fun addTodoCategory(name: String) {
        if (!requireLogin("addTodoCategory")) return
        if (name.isBlank()) return
        viewModelScope.launch {
            try {
                val normalizedName = name.trim()
                // The server returns the full category list, which replaces the local one.
                todoCategories = metaRepository.addCategory(normalizedName)
                L.d("Todo category added: $normalizedName")
            } catch (e: Exception) {
                L.e("Failed to add todo category: $name", e)
            }
        }
    }

    // 按标题查找待办套装模板，结果由回调返回(未找到或失败时为 null)
    fun lookupTodoSet(title: String, onResult: (TodoSetTemplate?) -> Unit) {
        if (!requireLogin("lookupTodoSet")) return
        // A blank title returns without calling onResult.
        if (title.isBlank()) return
        viewModelScope.launch {
            try {
                val found = metaRepository.lookupSet(title.trim())
                L.d("Todo set lookup: '$title' found=${found != null}")
                onResult(found)
            } catch (e: Exception) {
                L.e("Failed to lookup todo set: $title", e)
                onResult(null)
            }
        }
    }

    // 保存待办套装模板
    fun saveTodoSetTemplate(todo: Todo) {
        if (!requireLogin("saveTodoSetTemplate")) return
        viewModelScope.launch {
            try {
                metaRepository.upsertSet(todo)
                L.d("Todo set saved: ${todo.title}")
            } catch (e: Exception) {
                L.e("Failed to save todo set: ${todo.title}", e)
            }
        }
    }

    fun getTotalScore(): Int {
        // 在 ViewModel 内部自动过滤，调用方无需手动 filter
        return todoList.filter { it.isCompleted }.sumOf { it.score }
    }

    // 指定日期已完成任务得分总和
    fun completedScoreFor(date: LocalDate): Int =
        todoList.filter { it.isCompleted && it.deadline == date }.sumOf { it.score }

    // 修改某天的目标与奖励；可选将本次输入另存为默认目标/奖励。
    // 超出修改次数限制时回调 onLimitReached。
    fun updateDailyTarget(
        date: LocalDate,
        target: Int,
        reward: String,
        saveScoreAsDefault: Boolean = false,
        saveRewardAsDefault: Boolean = false,
        onSaveDefaults: (Int?, String?) -> Unit = { _, _ -> },
        onSaved: () -> Unit = {},
        onLimitReached: (String) -> Unit = {},
        onFailed: () -> Unit = {}
    ) {
        if (!requireLogin("updateDailyTarget")) return
        // Normalized before launching; a target of 0 becomes 1, and the reward is trimmed and cut
        // to MAX_REWARD_LENGTH.
        val normalized = normalizeDailyTarget(target, reward)
        viewModelScope.launch {
            try {
                val record = dailyScoreRepository.updateTarget(date, normalized.score, normalized.reward)
                scoreRecords = scoreRecords + (record.date to record)
                L.d("Daily score updated: ${record.date} target=${record.targetScore} reward=${record.reward}")
                // onSaveDefaults runs only when at least one flag is set, and it receives null for
                // any value not being saved.
                val scoreDefault = if (saveScoreAsDefault) normalized.score else null
                val rewardDefault = if (saveRewardAsDefault) normalized.reward else null
                if (scoreDefault != null || rewardDefault != null) {
                    onSaveDefaults(scoreDefault, rewardDefault)
                }
                onSaved()
            } catch (e: HttpException) {
                val message = parseTargetLimitMessage(e)
                if (message != null) {
                    L.i("Daily target edit limited: $message")
                    onLimitReached(message)
                } else {
                    L.e("Failed to update daily score for $date", e)
                    onFailed()
                }
            } catch (e: Exception) {
                L.e("Failed to update daily score for $date", e)
                onFailed()
            }
        }
    }

    fun dismissGoalCelebration() {
        // The pending flag is not touched here; it is cleared by flushPendingCelebration or on
        // account change.
        showGoalCelebration = false
        celebrationReward = ""
        celebrationGoalBonus = 0
    }

    // 取消完成，并同步后端返回的当天积分。
    fun uncompleteTodo(
        todo: Todo,
        onUserUpdated: () -> Unit = {},
        onFailed: () -> Unit = {}
    ) {
        if (!requireLogin("uncompleteTodo")) return
        if (!todo.isCompleted) return
        val deadline = todo.deadline
        viewModelScope.launch {
            try {
                val result = repository.uncomplete(todo.id)
                val reverted = result.todo ?: todo.copy(isCompleted = false)
                todoList = todoList.map { if (it.id == reverted.id) reverted else it }
                L.d("Todo uncompleted: ${reverted.id}")
                val record = result.dailyScore?.toModel(deadline)
                if (record != null) {
                    scoreRecords = scoreRecords + (record.date to record)
                    // 已跌破目标则清空本地达成状态
                    if (!record.isCompleted) {
                        showGoalCelebration = false
                        pendingGoalCelebration = false
                        celebrationGoalBonus = 0
                    }
                }
                syncWidget()
                onUserUpdated()
            } catch (e: Exception) {
                L.e("Failed to uncomplete todo: ${todo.id}", e)
                onFailed()
            }
        }
    }

    // 切换子待办完成状态：先乐观更新列表，失败时回滚为原待办。
    // 有积分入账时回调 onReward。
    fun toggleSubTodo(
        todo: Todo,
        index: Int,
        done: Boolean,
        onUserUpdated: () -> Unit = {},
        onReward: (Todo, awardedScore: Int, bonusScore: Int) -> Unit = { _, _, _ -> },
        onFailed: () -> Unit = {}
    ) {
        if (!requireLogin("toggleSubTodo")) return
        val deadline = todo.deadline
        val previousScore = scoreFor(deadline)
        val previousTarget = targetScoreFor(deadline)
        // The list is updated before the request, so the checkbox changes at once.
        val optimistic = withSubTodoDone(todo, index, done)
        todoList = todoList.map { if (it.id == todo.id) optimistic else it }
        viewModelScope.launch {
            try {
                val result = repository.setSubTodoDone(todo.id, index, done)
                val updated = result.todo ?: optimistic
                todoList = todoList.map { if (it.id == updated.id) updated else it }
                val awarded = result.awardedScore ?: 0
                val bonus = result.bonusScore ?: 0
                val record = result.dailyScore?.toModel(deadline)
                if (record != null) {
                    scoreRecords = scoreRecords + (record.date to record)
                    if (shouldCelebrate(previousScore, previousTarget, record)) {
                        notifyGoalReached(record)
                    }
                }
                L.d("Sub todo updated: todo=${updated.id} index=$index done=$done awarded=$awarded bonus=$bonus completed=${updated.isCompleted}")
                syncWidget()
                // onReward fires only for positive amounts, while onUserUpdated fires for any
                // nonzero change, including a negative one.
                if (awarded > 0 || bonus > 0) onReward(updated, awarded, bonus)
                // 积分有变动时通知刷新用户资料
                if (awarded != 0 || bonus != 0) onUserUpdated()
            } catch (e: Exception) {
                L.e("Failed to update sub todo: ${todo.id}#$index", e)
                todoList = todoList.map { if (it.id == todo.id) todo else it }
                onFailed()
            }
        }
    }

    fun dailyTargetEditLimit(isVip: Boolean): Int = if (isVip) {
        VIP_TARGET_EDIT_LIMIT
    } else {
        NORMAL_TARGET_EDIT_LIMIT
    }

}

/**
 * Returns the "message" field of a 409 JSON error body; any other status, an empty body, a missing
 * field or a parse failure gives null. OkHttp's string() consumes the body, so it can be read only
 * once per response.
 */
fun parseTargetLimitMessage(e: HttpException): String? {
    if (e.code() != 409) return null
    return try {
        e.response()?.errorBody()?.string()?.takeIf { it.isNotBlank() }?.let {
            JsonParser.parseString(it).asJsonObject.get("message")?.asString
        }
    } catch (_: Exception) {
        null
    }
}

/**
 * For example, a target of -5 becomes 1, and a padded reward is trimmed, then limited to 10
 * characters.
 */
fun normalizeDailyTarget(target: Int, reward: String): DailyTarget =
    DailyTarget(target.coerceAtLeast(1), reward.trim().take(TodoViewModel.MAX_REWARD_LENGTH))

/**
 * A target of 0 or less returns 0 instead of dividing; other ratios are clamped to 0 through 1.
 */
fun goalProgress(current: Int, target: Int): Float =
    if (target <= 0) 0f else (current.toFloat() / target).coerceIn(0f, 1f)

/**
 * Relies on the server's isCompleted, not on its score; for example, a previous 200/200 gives
 * false because the goal was already met.
 */
fun shouldCelebrate(previousScore: Int, previousTarget: Int, updated: DailyScore): Boolean =
    updated.isCompleted && previousScore < previousTarget

/**
 * Sorted by importance, then by score, both highest first; the ascending ID breaks any remaining
 * tie, so equal items keep a fixed order.
 */
fun sortTodosForDisplay(todos: List<Todo>): List<Todo> =
    todos.sortedWith(
        compareByDescending<Todo> { it.importance.value }
            .thenByDescending { it.score }
            .thenBy { it.id }
    )

fun visibleCompletedTodos(completed: List<Todo>, expanded: Boolean): List<Todo> =
    if (expanded) completed else emptyList()

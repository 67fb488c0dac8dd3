package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.MeetingRoom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

import com.bellerio.test.R
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.User
import com.bellerio.test.network.StudyTimelineDto
import com.bellerio.test.ui.components.AmbientSoundDialog
import com.bellerio.test.utils.AmbientSound
import com.bellerio.test.utils.EnergySound
import com.bellerio.test.utils.SoundSettings
import com.bellerio.test.viewmodel.FocusViewModel
import com.bellerio.test.viewmodel.StreakViewModel
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.viewmodel.UserViewModel

import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Height of one wheel row. NumberWheel is three rows tall with one row of padding above and below,
 * so the first visible item lands in the middle row.
 */
private val WHEEL_ROW_HEIGHT = 40.dp
/**
 * How long the "+N" notice stays under the ring after an earned minute.
 */
private const val GAIN_NOTICE_MS = 2000L
/**
 * Pause between heartbeat refreshes while a session runs.
 */
private const val HEARTBEAT_REFRESH_MS = 60_000L

/** A session that has just ended, kept for the finish dialog and the summary. */
private data class FinishedFocus(
    val todoIds: List<Int>,
    val elapsedSeconds: Int,
    val countUp: Boolean,
    val targetSeconds: Int
)

/**
 * The Focus tab: the timer (a duration or count-up, saved as the user's focus setting), linked
 * todos, start / pause / resume / stop through FocusTimerService, the finish dialog that completes
 * the linked todos and then the summary, the records, the streak sheet, the background sound and
 * the entries to the study room and the team.
 */
@Composable
fun FocusScreen(
    focusViewModel: FocusViewModel,
    todoViewModel: TodoViewModel,
    userViewModel: UserViewModel,
    streakViewModel: StreakViewModel,
    onNavigateToAuth: () -> Unit,
    onNavigateToStudyRoom: () -> Unit,
    onNavigateToTeam: () -> Unit,
    activeBoostMultiplier: Double
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentUser = userViewModel.currentUser
    val today = LocalDate.now()

    var showTimePicker by remember { mutableStateOf(false) }
    var showTodoPicker by remember { mutableStateOf(false) }
    var showRecords by remember { mutableStateOf(false) }
    var showAmbient by remember { mutableStateOf(false) }
    var showStreak by remember { mutableStateOf(false) }
    /**
     * A non-null finished shows FocusFinishDialog, and a non-null summary shows
     * FocusSummaryDialog. Both buttons of the finish dialog move its value over to summary.
     */
    var finished by remember { mutableStateOf<FinishedFocus?>(null) }
    var summary by remember { mutableStateOf<FinishedFocus?>(null) }
    /**
     * The last minute's gain. A non-null value shows the "+N" text under the ring until the effect
     * below clears it.
     */
    var gainNotice by remember { mutableStateOf<Int?>(null) }

    // 未开始时按用户保存的时长（0 为正计时）同步
    LaunchedEffect(currentUser?.id, currentUser?.focusDurationSeconds) {
        // The effect is keyed on the user id and the saved duration. Switching accounts or
        // changing the saved duration therefore re-runs the sync.
        focusViewModel.syncDefaults(currentUser)
    }
    /**
     * Keyed only on the user id, so this runs on first composition and after each account change.
     * The streak is loaded only for a logged-in user.
     */
    LaunchedEffect(currentUser?.id) {
        focusViewModel.refreshActiveCount()
        focusViewModel.refreshStudyRoomOnline()
        if (currentUser != null) streakViewModel.loadStreak()
    }
    // While running, a heartbeat each minute keeps this user in the active count, then it is re-read.
    LaunchedEffect(focusViewModel.isRunning) {
        // When isRunning turns false, the key changes and this coroutine is cancelled, even
        // mid-delay. When it turns true again, a fresh loop starts and waits a full minute before
        // the first refresh.
        while (focusViewModel.isRunning) {
            delay(HEARTBEAT_REFRESH_MS)
            focusViewModel.refreshActiveCountAfterHeartbeat()
        }
    }
    // 专注进行中且开关打开时播放背景音
    LaunchedEffect(focusViewModel.isRunning, focusViewModel.ambientEnabled) {
        // The effect re-runs when either key changes, so turning off the switch or stopping the
        // session stops playback straight away.
        if (focusViewModel.isRunning && focusViewModel.ambientEnabled) AmbientSound.play(context) else AmbientSound.stop()
    }
    LaunchedEffect(focusViewModel.startError) {
        // Each error is toasted once and then cleared. The cleared null re-runs the effect, which
        // returns at once.
        val error = focusViewModel.startError ?: return@LaunchedEffect
        Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        focusViewModel.clearStartError()
    }
    LaunchedEffect(gainNotice) {
        // Each new non-null value restarts the two-second timer. Setting the same number again
        // while it is still shown leaves the key unchanged, so the notice still disappears two
        // seconds after it first appeared.
        if (gainNotice != null) {
            delay(GAIN_NOTICE_MS)
            gainNotice = null
        }
    }

    // The service plays its sounds only while this screen is not in front.
    DisposableEffect(lifecycleOwner) {
        // ON_RESUME sets the flag and ON_PAUSE clears it. Other lifecycle events leave it as it
        // is.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> SoundSettings.focusScreenVisible = true
                Lifecycle.Event.ON_PAUSE -> SoundSettings.focusScreenVisible = false
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This object is the effect's DisposableEffectResult. It is disposed when lifecycleOwner
        // changes or the screen leaves composition.
        FocusScreenObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(focusViewModel) {
        focusViewModel.onFocusFinished = { todoIds, elapsed, _ ->
            val info = FinishedFocus(todoIds, elapsed, focusViewModel.countUp, focusViewModel.focusDurationSeconds)
            EnergySound.playDing()
            streakViewModel.loadStreak()
            // 关联的待办还有未完成的才弹结束对话框，否则直接展示小结
            val open = todoIds.any { id -> todoViewModel.todoList.any { it.id == id && !it.isCompleted } }
            if (open) finished = info else summary = info
            focusViewModel.setSelectedTodos(emptyList())
        }
        // The sound index changes every five minutes and cycles through ten values. At 1500 s it
        // is 1500 / 300 % 10 = 5, and at 3000 s it is 0. gained feeds the "+N" notice.
        focusViewModel.onMinuteEarned = { score, gained ->
            todoViewModel.applyDailyScore(score)
            EnergySound.playInject(focusViewModel.elapsedSeconds / 300 % 10)
            gainNotice = gained
        }
        // Only the score is used: it is added to the day's score and a celebration sound plays.
        focusViewModel.onFocusBonus = { _, score ->
            todoViewModel.applyDailyScore(score)
            EnergySound.playCelebrate()
        }
        // Keeps the UserViewModel's current user in step with updates coming from the focus view
        // model.
        focusViewModel.onUserChanged = { userViewModel.currentUser = it }
        // Returned as this effect's DisposableEffectResult. Because the effect is keyed on
        // focusViewModel, a new view model instance gets all the handlers installed again.
        FocusScreenViewModelDisposable(focusViewModel)
    }

    val active = focusViewModel.isActive
    val countUp = focusViewModel.countUp
    val target = focusViewModel.focusDurationSeconds
    val elapsed = focusViewModel.elapsedSeconds
    val todayTodos = todoViewModel.todoList.filter { it.deadline == today }
    val pendingTodos = todayTodos.filter { !it.isCompleted }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.focus_title),
                modifier = Modifier.weight(1f),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            // A logged-out tap goes to auth. A logged-in tap reloads the streak and sets the flag,
            // and the sheet appears only once a streak value exists.
            StreakChip(streakViewModel.streak?.currentStreak ?: 0) {
                if (currentUser == null) {
                    onNavigateToAuth()
                } else {
                    streakViewModel.loadStreak()
                    showStreak = true
                }
            }
            Spacer(Modifier.width(8.dp))
            Surface(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable {
                        // Records are fetched only when logged in. The dialog opens either way and
                        // shows a login prompt when there is no user.
                        if (currentUser != null) focusViewModel.loadRecords()
                        showRecords = true
                    },
                shape = RoundedCornerShape(50),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                content = ComposableSingletonsFocusScreen.recordsEntry
            )
        }
        Spacer(Modifier.height(6.dp))
        // The line stays hidden until a count is known. toInt() converts the count for the string
        // format.
        focusViewModel.activeFocusCount?.let { count ->
            Text(
                stringResource(R.string.focus_active_count, count.toInt()),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(16.dp))

        // 计时圆环：未开始时点击设置时长，暂停时点击继续
        val shownSeconds = when {
            // Count-up shows the elapsed time. A running or paused countdown shows the remaining
            // time, clamped at 0. When idle, the target is shown. For example, target 1500 and
            // elapsed 600 give 900, shown as "15:00".
            countUp -> elapsed
            active -> (target - elapsed).coerceAtLeast(0)
            else -> target
        }
        // Count-up progress wraps every hour: 5400 s gives 1800 / 3600 = 0.5. A countdown fills as
        // elapsed / target. The target > 0 check keeps a zero target from being divided by.
        val progress = when {
            countUp -> elapsed % 3600 / 3600f
            active && target > 0 -> elapsed.toFloat() / target
            else -> 0f
        }
        TimerRing(
            progress = progress,
            time = formatClock(shownSeconds),
            hint = stringResource(
                when {
                    // Checked in order: paused first, then running. The count-up and set-time
                    // hints apply only when neither is true.
                    focusViewModel.isPaused -> R.string.focus_paused_hint
                    focusViewModel.isRunning -> R.string.focus_running_hint
                    countUp -> R.string.focus_countup_hint
                    else -> R.string.focus_set_time_hint
                }
            ),
            onClick = {
                when {
                    // A tap resumes when paused and opens the time picker when idle. It does
                    // nothing while the timer is running.
                    focusViewModel.isPaused -> focusViewModel.resume()
                    !active -> showTimePicker = true
                }
            }
        )
        gainNotice?.let {
            Text("+$it 积分", color = FOCUS_YELLOW, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(10.dp))

        // The rate per minute is the user's own, or User.DEFAULT_FOCUS_SCORE when logged out,
        // multiplied by the active boost.
        val perMinute = (currentUser?.focusScorePerMinute ?: User.DEFAULT_FOCUS_SCORE) * activeBoostMultiplier
        when {
            !active && countUp -> Surface(
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.06f),
                content = ComposableSingletonsFocusScreen.countUpHint
            )
            !active -> {
                // Whole minutes of the target times the rate, truncated. Target 1500 at rate 1.5
                // gives 25 × 1.5 = 37.5, shown as 37, and a partial minute adds nothing.
                val points = (target / 60 * perMinute).toInt()
                Text(
                    stringResource(R.string.focus_score_prefix) + points + stringResource(R.string.focus_score_suffix),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    stringResource(R.string.focus_score_per_minute, formatMultiplier(perMinute)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            // The end-time estimate is now plus the remaining seconds. It is shown only for a
            // running countdown, and hidden when paused or counting up.
            focusViewModel.isRunning && !countUp -> Text(
                stringResource(
                    R.string.focus_time_estimate,
                    LocalTime.now().plusSeconds(shownSeconds.toLong()).format(DateTimeFormatter.ofPattern("HH:mm"))
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        }
        Spacer(Modifier.height(14.dp))

        // 关联待办：开始前可选
        val linked = todoViewModel.todoList.filter { it.id in focusViewModel.selectedTodoIds }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(enabled = !active) { showTodoPicker = true },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ) {
            Text(
                if (linked.isEmpty()) stringResource(R.string.focus_select_todos_hint)
                else linked.joinToString("、") { it.title },
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                fontSize = 13.sp,
                maxLines = 2
            )
        }
        Spacer(Modifier.height(8.dp))

        // 背景音：开关 + 曲库
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("背景音", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                // The subtitle is the white-noise label when AmbientSound's current source is its
                // white-noise id, and the library wording otherwise.
                Text(
                    if (AmbientSound.currentSourceId == AmbientSound.WHITE_NOISE_ID) stringResource(R.string.focus_white_noise)
                    else "曲库音频",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            IconButton(onClick = { showAmbient = true }, content = ComposableSingletonsFocusScreen.ambientLibraryIcon)
            // The switch only updates the view model. The isRunning/ambientEnabled effect then
            // starts or stops playback.
            Switch(checked = focusViewModel.ambientEnabled, onCheckedChange = { focusViewModel.updateAmbientEnabled(it) })
        }
        Spacer(Modifier.height(12.dp))

        if (!active) {
            // Starting needs a user: a logged-out tap toasts a message and navigates to auth. The
            // button is disabled while isStarting is true, so a start in progress cannot be
            // triggered twice.
            Button(
                onClick = {
                    if (currentUser == null) {
                        Toast.makeText(context, context.getString(R.string.focus_login_required), Toast.LENGTH_SHORT).show()
                        onNavigateToAuth()
                    } else {
                        focusViewModel.start()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !focusViewModel.isStarting
            ) {
                Text(stringResource(R.string.focus_start), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // One button toggles between pause and resume, and its label follows isPaused.
                OutlinedButton(
                    onClick = { if (focusViewModel.isPaused) focusViewModel.resume() else focusViewModel.pause() },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                ) {
                    Text(stringResource(if (focusViewModel.isPaused) R.string.focus_notification_resume else R.string.focus_notification_pause))
                }
                Button(
                    onClick = { focusViewModel.stop() },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) {
                    Text(stringResource(R.string.focus_stop))
                }
            }
        }
        Spacer(Modifier.height(20.dp))

        StudyRoomEntry(focusViewModel.studyRoomOnline, onNavigateToStudyRoom)
        Spacer(Modifier.height(10.dp))
        TeamEntryBanner(onClick = onNavigateToTeam)
        Spacer(Modifier.height(16.dp))
    }

    if (showTimePicker) {
        // In count-up the picker opens at 0 h 0 m. Confirming applies the new duration to the
        // session and also saves it as the user's focus setting.
        FocusTimePickerDialog(
            initialSeconds = if (countUp) 0 else target,
            onConfirm = { seconds ->
                showTimePicker = false
                focusViewModel.applySettings(seconds)
                userViewModel.updateFocusSettings(focusDurationSeconds = seconds)
            },
            onDismiss = { showTimePicker = false }
        )
    }
    if (showTodoPicker) {
        TodoPickerDialog(
            todos = pendingTodos,
            allDone = todayTodos.isNotEmpty(),
            initial = focusViewModel.selectedTodoIds,
            onConfirm = { ids ->
                showTodoPicker = false
                focusViewModel.setSelectedTodos(ids)
            },
            onDismiss = { showTodoPicker = false }
        )
    }
    finished?.let { info ->
        val open = todoViewModel.todoList.filter { it.id in info.todoIds && !it.isCompleted }
        FocusFinishDialog(
            todos = open,
            onConfirm = { done ->
                done.forEach { todo ->
                    todoViewModel.completeTodo(todo, onUserUpdated = { userViewModel.refreshCurrentUser() })
                }
                finished = null
                summary = info
            },
            onDismiss = {
                finished = null
                summary = info
            }
        )
    }
    summary?.let { info ->
        val data = FocusSummaryData(
            elapsedSeconds = info.elapsedSeconds,
            achieved = !info.countUp && info.targetSeconds > 0 && info.elapsedSeconds >= info.targetSeconds,
            countUp = info.countUp,
            currentStreak = streakViewModel.streak?.currentStreak ?: 0,
            nickname = currentUser?.displayName ?: "同学",
            todoCount = info.todoIds.size
        )
        // Share closes the summary before building the poster. Any exception from
        // shareFocusSummaryPoster becomes a toast.
        FocusSummaryDialog(
            data = data,
            onShare = {
                summary = null
                runCatching { shareFocusSummaryPoster(context, data) }
                    .onFailure { Toast.makeText(context, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show() }
            },
            onDismiss = { summary = null }
        )
    }
    if (showRecords) {
        // Records, loading and failure flags come straight from the view model, so the dialog
        // updates as a load progresses.
        FocusRecordsDialog(
            loggedIn = currentUser != null,
            records = focusViewModel.records,
            loading = focusViewModel.isLoadingRecords,
            failed = focusViewModel.recordsLoadFailed,
            onRetry = { focusViewModel.loadRecords() },
            onDismiss = { showRecords = false }
        )
    }
    if (showAmbient) {
        // canEnable is always true and disabledHint is empty. Only the helper text depends on
        // whether a session is active.
        AmbientSoundDialog(
            enabled = focusViewModel.ambientEnabled,
            canEnable = true,
            helperText = if (active) "专注进行中，切换后立即生效" else "开始专注时自动播放，结束后停止",
            disabledHint = "",
            onToggle = { focusViewModel.updateAmbientEnabled(it) },
            onDismiss = { showAmbient = false }
        )
    }
    val streak = streakViewModel.streak
    /**
     * If the streak is still null when the flag is set, the flag stays true and the sheet appears
     * once loading fills the value in.
     */
    if (showStreak && streak != null) {
        // Opening the report closes the sheet first.
        StreakDialog(
            streak = streak,
            busy = streakViewModel.isBusy,
            onProtect = { streakViewModel.protect(it) },
            onClaimVip = { streakViewModel.claimVipCard() },
            onBuyCard = { streakViewModel.buyCard() },
            onDismiss = { showStreak = false },
            onOpenReport = {
                showStreak = false
                streakViewModel.showReport()
            }
        )
    }
}

/** "25:00", or "1:05:00" from an hour on. */
private fun formatClock(seconds: Int): String {
    // Negative input clamps to zero. 1500 gives "25:00" and 3900 gives "1:05:00". Locale.US keeps
    // the digits ASCII.
    val s = seconds.coerceAtLeast(0)
    return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
}

/** 1.0 shows as "1", 1.5 as "1.5". */
private fun formatMultiplier(value: Double): String =
    if (value % 1.0 == 0.0) value.toInt().toString() else String.format(Locale.US, "%.1f", value)

@Composable
private fun StreakChip(days: Int, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(FOCUS_YELLOW.copy(alpha = 0.14f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.LocalFireDepartment, contentDescription = null, tint = FOCUS_YELLOW, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(3.dp))
        // days comes from the streak's currentStreak, or 0 when no streak is loaded.
        Text("连续 $days 天", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun TimerRing(progress: Float, time: String, hint: String, onClick: () -> Unit) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    val fill = MaterialTheme.colorScheme.primary
    Box(
        modifier = Modifier
            .size(240.dp)
            .clip(CircleShape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The arcs are inset by half the stroke width so the 12.dp stroke stays inside the
            // box.
            val stroke = 12.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(size.width - stroke, size.height - stroke)
            drawArc(track, 0f, 360f, false, Offset(inset, inset), arcSize, style = Stroke(stroke))
            // The fill starts at -90°, which is twelve o'clock, and sweeps clockwise. Progress is
            // clamped to 0..1, so 0.25 draws 90°.
            drawArc(
                fill, -90f, 360f * progress.coerceIn(0f, 1f), false, Offset(inset, inset), arcSize,
                style = Stroke(stroke, cap = StrokeCap.Round)
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(time, fontSize = 44.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }
}

@Composable
private fun StudyRoomEntry(online: Int?, onClick: () -> Unit) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.MeetingRoom, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("线上自习室", fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                // A null online count shows the invitation text instead of a number.
                Text(
                    if (online != null) "$online 人正在自习" else "和同学一起入座自习",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            Text("去入座", color = MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Hours and minutes wheels; 0 minutes in all selects count-up. */
@Composable
private fun FocusTimePickerDialog(initialSeconds: Int, onConfirm: (Int) -> Unit, onDismiss: () -> Unit) {
    // The seconds are split into wheel values: 5400 gives 1 h 30 min, and leftover seconds are
    // dropped. A value outside a wheel's list starts that wheel scrolled to its first item.
    var hours by remember { mutableIntStateOf(initialSeconds / 3600) }
    var minutes by remember { mutableIntStateOf(initialSeconds % 3600 / 60) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Column {
                Text(stringResource(R.string.focus_time_picker_title))
                Text(
                    stringResource(R.string.focus_time_picker_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        },
        text = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The hours range is 0..4 and minutes 0..59, so the largest choice is 4 h 59 min,
                // or 17940 s.
                NumberWheel((0..4).toList(), hours) { hours = it }
                Text(stringResource(R.string.focus_hour_unit), fontSize = 14.sp)
                Spacer(Modifier.width(16.dp))
                NumberWheel((0..59).toList(), minutes) { minutes = it }
                Text(stringResource(R.string.focus_minute_unit), fontSize = 14.sp)
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(hours * 3600 + minutes * 60) }, content = ComposableSingletonsFocusScreen.timePickerOkLabel)
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsFocusScreen.timePickerCancelLabel) }
    )
}

/**
 * Three rows tall; the settled first visible item sits in the middle row (one row of padding
 * above), and a tap on a value scrolls it there.
 */
@Composable
private fun NumberWheel(values: List<Int>, selected: Int, onSelected: (Int) -> Unit) {
    // indexOf returns -1 for a value not in the list, and coerceAtLeast(0) turns that into the
    // first item.
    val state = rememberLazyListState(initialFirstVisibleItemIndex = values.indexOf(selected).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // rememberUpdatedState lets the long-lived collector always call the latest onSelected without
    // restarting the effect.
    val select by rememberUpdatedState(onSelected)
    LaunchedEffect(state) {
        // Emits null while a scroll is in progress and the first visible index once it settles.
        // Because of the one-row content padding, that index is the item in the middle row.
        snapshotFlow { if (state.isScrollInProgress) null else state.firstVisibleItemIndex }
            .collect(NumberWheelCollector<Int>(values) { select(it) })
    }
    LazyColumn(
        state = state,
        modifier = Modifier
            .width(56.dp)
            .height(WHEEL_ROW_HEIGHT * 3),
        contentPadding = PaddingValues(vertical = WHEEL_ROW_HEIGHT),
        flingBehavior = rememberSnapFlingBehavior(state),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        items(values.size) { index ->
            val value = values[index]
            Box(
                modifier = Modifier
                    .height(WHEEL_ROW_HEIGHT)
                    .fillMaxWidth()
                    .clickable {
                        // A tap reports the value immediately, then animates that item to the
                        // first visible position, which is the middle row.
                        select(value)
                        scope.launch { state.animateScrollToItem(index) }
                    },
                contentAlignment = Alignment.Center
            ) {
                Text(
                    value.toString(),
                    color = if (value == selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = if (value == selected) 22.sp else 16.sp,
                    fontWeight = if (value == selected) FontWeight.Bold else FontWeight.Normal
                )
            }
        }
    }
}

@Composable
private fun TodoPickerDialog(
    todos: List<Todo>,
    allDone: Boolean,
    initial: List<Int>,
    onConfirm: (List<Int>) -> Unit,
    onDismiss: () -> Unit
) {
    // Seeded from initial once each time the dialog enters composition.
    val selected = remember { mutableStateOf(initial.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.focus_choose_todos_title)) },
        text = {
            if (todos.isEmpty()) {
                Text(
                    stringResource(if (allDone) R.string.focus_todos_all_done else R.string.focus_no_pending_todos),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            } else {
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(
                        count = todos.size,
                        key = TodoPickerItemKey({ it.id }, todos),
                        contentType = TodoPickerItemContentType({ null }, todos)
                    ) { index -> TodoPickerItem(todos, selected)(this, index) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(todos.map { it.id }.filter { it in selected.value }) },
                content = ComposableSingletonsFocusScreen.todoPickerOkLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsFocusScreen.todoPickerCancelLabel) }
    )
}

/** Lists the linked todos still open, all ticked; OK completes the ticked ones. */
@Composable
private fun FocusFinishDialog(todos: List<Todo>, onConfirm: (List<Todo>) -> Unit, onDismiss: () -> Unit) {
    val selectedIds = remember { mutableStateOf(todos.map { it.id }.toSet()) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(R.string.focus_finish_title)) },
        text = {
            Column {
                Text(
                    stringResource(R.string.focus_finish_todo_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(Modifier.heightIn(max = 300.dp)) {
                    items(
                        count = todos.size,
                        key = FocusFinishDialogItemKey({ (it as Todo).id }, todos),
                        contentType = FocusFinishDialogItemContentType(FocusFinishDialogItemDefaultType, todos)
                    ) { index -> FocusFinishDialogItemContent(todos, selectedIds)(this, index) }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(todos.filter { it.id in selectedIds.value }) },
                content = ComposableSingletonsFocusScreen.finishOkLabel
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsFocusScreen.finishCancelLabel) }
    )
}

@Composable
private fun FocusRecordsDialog(
    loggedIn: Boolean,
    records: List<StudyTimelineDto>,
    loading: Boolean,
    failed: Boolean,
    onRetry: () -> Unit,
    onDismiss: () -> Unit
) {
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(start = 16.dp, top = 8.dp, end = 8.dp, bottom = 16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.focus_records_title),
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold
                    )
                    IconButton(onClick = onDismiss, content = ComposableSingletonsFocusScreen.recordsCloseIcon)
                }
                val note = MaterialTheme.colorScheme.onSurfaceVariant
                when {
                    !loggedIn -> Text(stringResource(R.string.focus_records_login_required), color = note)
                    // The cases are checked in order. The spinner and the failure row appear only
                    // while no records are loaded, so a reload over an existing list keeps the
                    // list on screen.
                    loading && records.isEmpty() -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    failed && records.isEmpty() -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.focus_records_load_failed), color = note)
                        TextButton(onClick = onRetry, content = ComposableSingletonsFocusScreen.recordsRetryLabel)
                    }
                    records.isEmpty() -> Text(stringResource(R.string.focus_records_empty), color = note)
                    else -> {
                        // The totals add up every record, with null durations and bonuses counted
                        // as zero.
                        val totalSeconds = records.sumOf { it.elapsedSeconds ?: 0 }
                        val bonus = records.sumOf { it.bonusScore ?: 0 }
                        Text(
                            stringResource(R.string.focus_records_summary, records.size, formatSummaryDuration(totalSeconds)),
                            fontSize = 13.sp
                        )
                        if (bonus > 0) {
                            Text(stringResource(R.string.focus_records_summary_bonus, bonus), color = note, fontSize = 12.sp)
                        }
                        Spacer(Modifier.height(6.dp))
                        LazyColumn(Modifier.heightIn(max = 420.dp)) {
                            // Each key joins type and id, so a focus record and a room record that
                            // share an id stay distinct.
                            items(
                                count = records.size,
                                key = FocusRecordsDialogItemKey({ (it as StudyTimelineDto).let { r -> "${r.type}-${r.id}" } }, records),
                                contentType = FocusRecordsDialogItemContentType(FocusRecordsDialogItemDefaultType, records)
                            ) { index -> FocusRecordsDialogItemContent(records)(this, index) }
                        }
                    }
                }
            }
        }
    }
}

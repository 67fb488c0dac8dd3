package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.zIndex

import com.bellerio.test.R
import com.bellerio.test.data.model.Importance
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.TodoSetTemplate
import com.bellerio.test.data.model.User
import com.bellerio.test.data.model.subTodoItems
import com.bellerio.test.data.model.withSubTodos
import com.bellerio.test.utils.EnergySound
import com.bellerio.test.viewmodel.LuckyCelebration
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.viewmodel.sortTodosForDisplay
import com.bellerio.test.viewmodel.visibleCompletedTodos

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val SUB_TODO_ROW_HEIGHT = 56.dp
/**
 * The lifetime of one firework burst. The celebration's frame loop runs until the last burst's
 * delay plus this value.
 */
private const val FIREWORK_MS = 900L
/**
 * How long RewardNoticeBar stays on screen before it calls onTimeout.
 */
private const val REWARD_NOTICE_MS = 2500L
/**
 * The goal celebration makes one burst per colour, so the size of this list sets the burst count.
 * The order of the list sets each burst's stagger.
 */
private val FIREWORK_COLORS = listOf(Color(0xFFFFD54F), Color(0xFF69F0AE), Color(0xFFFF8A80), Color(0xFF82B1FF), Color(0xFFEA80FC))
/**
 * Used for the coins, the trophy icon and the lucky-bonus label.
 */
private val COIN_GOLD = Color(0xFFFFC93C)
/**
 * Formats the chosen dates in the dialog summary as unpadded month and day numbers.
 */
private val DATE_LABEL = DateTimeFormatter.ofPattern("M月d日")

/** One energy particle per point, at least 6 and at most 21. */
private fun energyParticleCount(points: Int): Int = points.coerceIn(6, 21)

/**
 * The Todo tab: the newcomer card, the day's goal, today's todos (pending ones sorted for display,
 * then a completed group that expands) and the dialogs to add, edit and delete them. Completing a
 * todo sends energy particles from its box to the goal bar; a goal reached by it is celebrated once
 * they land.
 */
@Composable
fun TodoScreen(
    todoViewModel: TodoViewModel,
    onRefreshUser: () -> Unit,
    updateDailyDefaults: (Int?, String?) -> Unit,
    onNavigateToAuth: () -> Unit,
    onStartFocus: (Todo) -> Unit,
    isVip: Boolean,
    currentUser: User?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read again on every recomposition. It is used both to filter today's list and as the date
    // passed to loadDailyScore.
    val today = LocalDate.now()
    // Kept as State holders rather than delegated vars because they are passed down to the item
    // content functions, which set them to open the edit or delete dialog.
    val editingTodo = remember { mutableStateOf<Todo?>(null) }
    val todoToDelete = remember { mutableStateOf<Todo?>(null) }
    var showAddDialog by remember { mutableStateOf(false) }
    var completedExpanded by remember { mutableStateOf(false) }
    // The root position of this screen's Box. Root-space points are converted into overlay-local
    // ones by subtracting it, for example barCenter - overlayPosition for the coin target.
    var overlayPosition by remember { mutableStateOf(Offset.Zero) }
    // Reported by DailyGoalSection through onBarPositioned. It stays Offset.Zero until the goal
    // item has been laid out, so bursts started before that aim at Zero.
    var barCenter by remember { mutableStateOf(Offset.Zero) }
    // Only one burst exists at a time. A new reward replaces the burst that is still flying, and
    // the overlay's onFinished sets this back to null.
    var energyBurst by remember { mutableStateOf<EnergyBurst?>(null) }
    // Each qualifying reward replaces the current notice, and RewardNoticeBar's timeout clears it.
    var rewardNotice by remember { mutableStateOf<RewardNotice?>(null) }
    // Driven by pulseBar. It is handed down as a lambda, so the value is read where
    // DailyGoalSection invokes it rather than here.
    val barPulse = remember { Animatable(0f) }

    // 登录用户变化时加载今日积分（目标、奖励、当前积分）
    LaunchedEffect(currentUser?.id) {
        // Keyed on the user id, so signing in or switching accounts reloads the day's score. With
        // no user, the effect does nothing.
        if (currentUser != null) todoViewModel.loadDailyScore(today)
    }

    val completeTodoWithEffect: (Todo, Offset) -> Unit = { todo, origin ->
        todoViewModel.completeTodo(
            todo,
            onUserUpdated = onRefreshUser,
            onFailed = { Toast.makeText(context, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show() },
            onReward = { awarded, bonus ->
                energyBurst = createEnergyBurst(origin, barCenter, energyParticleCount(awarded + bonus))
                if (todo.reward != null || bonus > 0) rewardNotice = RewardNotice(todo.reward, bonus)
            }
        )
    }
    val toggleSubTodoWithEffect: (Todo, Int, Boolean, Offset) -> Unit = { todo, index, done, origin ->
        todoViewModel.toggleSubTodo(
            todo,
            index,
            done,
            onUserUpdated = onRefreshUser,
            onReward = { updated, awarded, bonus ->
                energyBurst = createEnergyBurst(origin, barCenter, energyParticleCount(awarded + bonus))
                if (updated.reward != null || bonus > 0) rewardNotice = RewardNotice(updated.reward, bonus)
            },
            onFailed = { Toast.makeText(context, "操作失败，请稍后重试", Toast.LENGTH_SHORT).show() }
        )
    }

    // The overlays declared later in this Box are drawn above the list or the sign-in prompt,
    // filling the same area.
    Box(Modifier.fillMaxSize().onGloballyPositioned { overlayPosition = it.positionInRoot() }) {
        // When signed out, only a prompt and a login button show. The list, the floating button
        // and the data-dependent items are skipped.
        if (currentUser == null) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.login_to_view_todos), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onNavigateToAuth) { Text(stringResource(R.string.login)) }
            }
        } else {
            val todayTodos = todoViewModel.todoList.filter { it.deadline == today }
            val pending = sortTodosForDisplay(todayTodos.filter { !it.isCompleted })
            val completed = sortTodosForDisplay(todayTodos.filter { it.isCompleted })
            val shownCompleted = visibleCompletedTodos(completed, completedExpanded)
            val todoKey: (Todo) -> Any = { it.id }

            // The 96dp of bottom padding matches the space RewardNoticeBar keeps below itself.
            LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(top = 8.dp, bottom = 96.dp)) {
                item(key = "activation") {
                    Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
                        // Claiming activation refreshes the user once the view model calls back.
                        ActivationCard(currentUser, todoViewModel.isClaimingActivation) {
                            todoViewModel.claimActivation { onRefreshUser() }
                        }
                    }
                }
                item(key = "goal") {
                    // DailyGoalSection reports the bar's centre into barCenter, and both overlays
                    // aim at that point.
                    DailyGoalSection(
                        todoViewModel = todoViewModel,
                        date = today,
                        isVip = isVip,
                        pulse = { barPulse.value },
                        onBarPositioned = { barCenter = it },
                        updateDailyDefaults = updateDailyDefaults
                    )
                }
                // The error row appears only while syncError is set. Retry refreshes using the
                // signed-in user's id.
                todoViewModel.syncError?.let { error ->
                    item(key = "error") {
                        Row(Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(error, color = MaterialTheme.colorScheme.error, fontSize = 13.sp, modifier = Modifier.weight(1f))
                            TextButton(onClick = { todoViewModel.refreshTodos(currentUser.id) }) { Text("重试") }
                        }
                    }
                }
                // Hidden while isSyncing is true, so an empty list during a sync shows nothing
                // instead of the empty message.
                if (todayTodos.isEmpty() && !todoViewModel.isSyncing) {
                    item(key = "empty") {
                        Text(
                            stringResource(R.string.no_todos),
                            modifier = Modifier.fillMaxWidth().padding(32.dp),
                            textAlign = TextAlign.Center,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Index-based items over pending, with the key and content type read through
                // adapters that look up pending[index].
                items(
                    count = pending.size,
                    key = PendingTodoKey(todoKey, pending),
                    contentType = PendingTodoContentType(PendingTodoNullContentType, pending)
                ) { index ->
                    TodoItemContent(pending, index, completeTodoWithEffect, todoViewModel, onRefreshUser, toggleSubTodoWithEffect, onStartFocus, editingTodo, todoToDelete)
                }
                // The header and the completed group appear only when something is completed. The
                // header's count is the full completed size, even while the group is collapsed.
                if (completed.isNotEmpty()) {
                    item(key = "completed") {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { completedExpanded = !completedExpanded }
                                .padding(horizontal = 20.dp, vertical = 12.dp)
                        ) {
                            Text(
                                stringResource(R.string.completed_group_format, completed.size),
                                fontSize = 13.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                modifier = Modifier.weight(1f)
                            )
                            Text(
                                stringResource(if (completedExpanded) R.string.collapse else R.string.expand),
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                    // Only shownCompleted is rendered, so collapsing the group shrinks this count
                    // while the header keeps the total.
                    items(
                        count = shownCompleted.size,
                        key = CompletedTodoKey(todoKey, shownCompleted),
                        contentType = CompletedTodoContentType(CompletedTodoNullContentType, shownCompleted)
                    ) { index ->
                        CompletedTodoItemContent(shownCompleted, index, completeTodoWithEffect, todoViewModel, onRefreshUser, toggleSubTodoWithEffect, editingTodo, todoToDelete)
                    }
                }
            }

            // The floating button is placed only in the signed-in branch, so the add dialog cannot
            // be opened while signed out.
            FloatingActionButton(
                onClick = { showAddDialog = true },
                modifier = Modifier.align(Alignment.BottomEnd).padding(20.dp),
                content = addIcon
            )
        }

        // Each injected particle plays a sound chosen by its index and launches a bar pulse. At
        // the end, the burst is cleared first and flushPendingCelebration runs second, so any held
        // goal celebration appears once the particles are gone.
        energyBurst?.let { burst ->
            EnergyParticlesOverlay(
                burst = burst,
                overlayPosition = overlayPosition,
                onInject = { index ->
                    EnergySound.playInject(index)
                    scope.launch { pulseBar(barPulse) }
                },
                onFinished = {
                    energyBurst = null
                    todoViewModel.flushPendingCelebration()
                }
            )
        }
        // The target is converted from root coordinates into this Box's space by subtracting
        // overlayPosition. Each arriving coin pulses the bar, and onFinished lets the view model
        // drop the celebration.
        todoViewModel.luckyCelebration?.let { lucky ->
            LuckyCoinsOverlay(
                celebration = lucky,
                target = barCenter - overlayPosition,
                onArrive = { scope.launch { pulseBar(barPulse) } },
                onFinished = { todoViewModel.consumeLuckyCelebration() }
            )
        }
        // The notice is anchored at the bottom centre, and its timeout sets rewardNotice back to
        // null.
        rewardNotice?.let { notice ->
            RewardNoticeBar(notice, Modifier.align(Alignment.BottomCenter)) { rewardNotice = null }
        }
    }

    // The same dialog serves adding (showAddDialog) and editing (editingTodo set). editing is null
    // when adding. Dismissing clears both flags.
    if (showAddDialog || editingTodo.value != null) {
        TodoEditDialog(
            todoViewModel = todoViewModel,
            editing = editingTodo.value,
            isVip = isVip,
            onDismiss = {
                showAddDialog = false
                editingTodo.value = null
            }
        )
    }

    // Confirming deletes first and then closes. Dismissing or cancelling only closes.
    todoToDelete.value?.let { todo ->
        AlertDialog(
            onDismissRequest = { todoToDelete.value = null },
            title = confirmDeleteText,
            text = deleteTodoConfirmText,
            confirmButton = {
                TextButton(
                    onClick = {
                        todoViewModel.deleteTodo(todo)
                        todoToDelete.value = null
                    },
                    content = deleteLabel
                )
            },
            dismissButton = { TextButton(onClick = { todoToDelete.value = null }, content = cancelLabel) }
        )
    }

    todoViewModel.addTodoLimitMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { todoViewModel.clearAddTodoLimitMessage() },
            title = dailyLimitMessage,
            text = { Text(message) },
            confirmButton = { TextButton(onClick = { todoViewModel.clearAddTodoLimitMessage() }, content = gotItLabel) }
        )
    }

    // The message shows the total count, but at most the first five titles are listed. Dismissing
    // counts as declining the move.
    todoViewModel.yesterdayMovePrompt?.let { yesterday ->
        AlertDialog(
            onDismissRequest = { todoViewModel.resolveYesterdayPrompt(false) },
            title = { Text("昨天的待办") },
            text = {
                Column {
                    Text("昨天还有 ${yesterday.size} 条待办没有完成，要移到今天吗？")
                    yesterday.take(5).forEach { Text("· ${it.title}", fontSize = 13.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { todoViewModel.resolveYesterdayPrompt(true) }, content = moveToTodayLabel) },
            dismissButton = { TextButton(onClick = { todoViewModel.resolveYesterdayPrompt(false) }, content = laterLabel) }
        )
    }

    todoViewModel.activationNotice?.let { notice ->
        AlertDialog(
            onDismissRequest = { todoViewModel.clearActivationNotice() },
            text = { Text(notice) },
            confirmButton = { TextButton(onClick = { todoViewModel.clearActivationNotice() }, content = gotItLabel) }
        )
    }

    // The reward and bonus are read from the view model each time the dialog recomposes.
    if (todoViewModel.showGoalCelebration) {
        GoalCelebrationDialog(
            reward = todoViewModel.celebrationReward,
            bonus = todoViewModel.celebrationGoalBonus,
            onDismiss = { todoViewModel.dismissGoalCelebration() }
        )
    }
}

/** Add (on one or several dates) or edit a todo: note, date, importance, score, reward, category, sub-todos. */
@Composable
private fun TodoEditDialog(todoViewModel: TodoViewModel, editing: Todo?, isVip: Boolean, onDismiss: () -> Unit) {
    // Passed to the tap handler on the dialog column so a tap can clear focus.
    val dialogFocusManager = LocalFocusManager.current
    // The row height in pixels for this density, used by computeDragTarget.
    val rowHeightPx = with(LocalDensity.current) { SUB_TODO_ROW_HEIGHT.toPx() }
    val subLimit = if (isVip) TodoViewModel.VIP_SUB_TODO_LIMIT else TodoViewModel.NORMAL_SUB_TODO_LIMIT
    // Field state is seeded from editing, or left blank, and remembered without a key, so it is
    // fixed for as long as this dialog stays composed.
    var title by remember { mutableStateOf(editing?.title.orEmpty()) }
    var note by remember { mutableStateOf(editing?.note.orEmpty()) }
    var importance by remember { mutableStateOf(editing?.importance ?: Importance.LOW) }
    var scoreText by remember { mutableStateOf((editing ?: Todo(title = "")).score.toString()) }
    var reward by remember { mutableStateOf(editing?.reward.orEmpty()) }
    var category by remember { mutableStateOf(editing?.category) }
    val dates = remember { mutableStateListOf(editing?.deadline ?: LocalDate.now()) }
    val subTodoInputs = remember { mutableStateListOf(*(editing?.let { subTodoItems(it).map { s -> s.title } } ?: emptyList()).toTypedArray()) }
    // Read by index with getOrNull, so a row that has no requester yet gets no focusRequester
    // modifier.
    val subFocusRequesters = remember { mutableStateListOf<FocusRequester>() }
    val pendingFocusIndex = remember { mutableStateOf<Int?>(null) }
    // -1 means no row is being dragged and no drop target is set.
    val draggingSubIndex = remember { mutableIntStateOf(-1) }
    val dragTargetIndex = remember { mutableIntStateOf(-1) }
    val subDragOffset = remember { mutableFloatStateOf(0f) }
    var template by remember { mutableStateOf<TodoSetTemplate?>(null) }
    var saveAsTemplate by remember { mutableStateOf(false) }
    var showCategoryDialog by remember { mutableStateOf(false) }
    var showCalendar by remember { mutableStateOf(false) }
    // Rounds the drag offset to whole rows and clamps it to the list. With rows of 147px, dragging
    // row 1 by +160px gives 1 + round(1.09) = 2. Dragging row 0 by -200px gives -1, which is
    // clamped to 0.
    val computeDragTarget: (Int, Float) -> Int = { from, offset ->
        (from + (offset / rowHeightPx).roundToInt()).coerceIn(0, subTodoInputs.lastIndex)
    }

    // Categories load once each time the dialog enters composition.
    LaunchedEffect(Unit) { todoViewModel.loadTodoCategories() }
    // 新建时按标题查找待办套装，输入停顿后再查
    LaunchedEffect(title) {
        template = null
        if (editing != null || title.isBlank()) return@LaunchedEffect
        delay(400)
        todoViewModel.lookupTodoSet(title) { template = it }
    }
    // Re-runs when a row is added or a new focus index is set, after the new row exists in
    // subTodoInputs.
    LaunchedEffect(subTodoInputs.size, pendingFocusIndex.value) {
        requestPendingSubFocus(subFocusRequesters, subTodoInputs, pendingFocusIndex)
    }

    // 编辑时只有一个日期；新建时可多选，至少保留一个
    val pickDate: (LocalDate) -> Unit = { date ->
        if (editing != null) {
            // When editing, picking a date replaces the single date.
            dates.clear()
            dates.add(date)
        } else if (date !in dates) {
            // When adding, tapping a date toggles it.
            dates.add(date)
        } else if (dates.size > 1) {
            // A date is removed only if another one remains. With only today selected, tapping
            // today again changes nothing.
            dates.remove(date)
        }
    }

    val save: () -> Unit = save@{
        if (title.isBlank()) return@save
        val base = (editing ?: Todo(title = "")).copy(
            title = title.trim(),
            note = note.trim(),
            importance = importance,
            score = scoreText.toIntOrNull() ?: 1,
            reward = reward.trim().ifBlank { null },
            category = category
        )
        val todo = withSubTodos(base, subTodoInputs.map { it.trim() }.filter { it.isNotEmpty() })
        // Sorted ascending, so first() is the earliest date. Editing uses that one date, several
        // dates go to addTodosForDates, and a single date goes to addTodo.
        val chosen = dates.sorted()
        when {
            editing != null -> todoViewModel.updateTodo(todo.copy(deadline = chosen.first()))
            chosen.size > 1 -> todoViewModel.addTodosForDates(todo, chosen)
            else -> todoViewModel.addTodo(todo.copy(deadline = chosen.first()))
        }
        if (saveAsTemplate) todoViewModel.saveTodoSetTemplate(todo)
        // The dialog closes right after the view model calls are made.
        onDismiss()
    }

    // Turning off the platform default width lets the Surface below set the width to 92% of the
    // screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(shape = RoundedCornerShape(20.dp), modifier = Modifier.fillMaxWidth(0.92f)) {
            Column(
                modifier = Modifier
                    .pointerInput(Unit, TodoDialogTapClearFocus(dialogFocusManager))
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                Text(
                    stringResource(if (editing == null) R.string.add_new_todo else R.string.edit_todo),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text(stringResource(R.string.title)) },
                    placeholder = titlePlaceholder,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                template?.let { found ->
                    TextButton(onClick = {
                        note = found.content
                        category = found.category
                        importance = found.importance
                        scoreText = found.score.toString()
                        reward = found.reward.orEmpty()
                        subTodoInputs.clear()
                        subTodoInputs.addAll(found.subTodoTitles.take(subLimit))
                        template = null
                    }) { Text("使用待办套装「${found.title}」", fontSize = 13.sp) }
                }
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it },
                    label = { Text(stringResource(R.string.note_label)) },
                    placeholder = { Text(stringResource(R.string.note_placeholder)) },
                    modifier = Modifier.fillMaxWidth()
                )

                SectionLabel(stringResource(R.string.deadline))
                // The multi-date note is shown only when adding, because editing allows a single
                // date.
                if (editing == null) {
                    Text(stringResource(R.string.deadline_note), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // This Sunday uses nextOrSame. On a Wednesday it is four days ahead, and on a
                // Sunday it is today, so the Today and This Sunday chips can both appear selected.
                val today = LocalDate.now()
                val quickDates = listOf(
                    R.string.today to today,
                    R.string.tomorrow to today.plusDays(1),
                    R.string.day_after_tomorrow to today.plusDays(2),
                    R.string.this_sunday to today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
                )
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    quickDates.forEach { (label, date) ->
                        FilterChip(selected = date in dates, onClick = { pickDate(date) }, label = { Text(stringResource(label)) })
                    }
                    // Selected whenever some chosen date is none of the quick dates. Tapping it
                    // opens the calendar rather than toggling anything.
                    FilterChip(
                        selected = dates.any { date -> quickDates.none { it.second == date } },
                        onClick = { showCalendar = true },
                        label = { Text(stringResource(R.string.specific_date)) }
                    )
                }
                // Lists every chosen date in ascending order.
                Text(dates.sorted().joinToString("、") { it.format(DATE_LABEL) }, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

                SectionLabel(stringResource(R.string.importance_level))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // One chip per Importance entry, each label tinted with that level's colour.
                    Importance.entries.forEach { level ->
                        FilterChip(
                            selected = importance == level,
                            onClick = { importance = level },
                            label = { Text(stringResource(level.labelRes), color = level.color) }
                        )
                    }
                }

                Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(
                        value = scoreText,
                        onValueChange = { scoreText = it.filter(Char::isDigit).take(3) },
                        label = { Text(stringResource(R.string.todo_score_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.weight(1f)
                    )
                    OutlinedTextField(
                        value = reward,
                        onValueChange = { reward = it },
                        label = { Text(stringResource(R.string.reward_label)) },
                        singleLine = true,
                        modifier = Modifier.weight(1.6f)
                    )
                }

                SectionLabel(stringResource(R.string.todo_category_label))
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping the chip that is already selected clears the category.
                    todoViewModel.todoCategories.forEach { name ->
                        FilterChip(
                            selected = category == name,
                            onClick = { category = if (category == name) null else name },
                            label = { Text(name) }
                        )
                    }
                    AssistChip(
                        onClick = { showCategoryDialog = true },
                        label = { Text(stringResource(R.string.new_category)) },
                        leadingIcon = addIconSmall
                    )
                }

                SectionLabel(stringResource(R.string.sub_todo_label))
                // Each row has the fixed height the drag math relies on. The dragged row is raised
                // with zIndex and shifted by subDragOffset, and the other rows stay in place.
                subTodoInputs.forEachIndexed { index, text ->
                    val dragging = draggingSubIndex.intValue == index
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(SUB_TODO_ROW_HEIGHT)
                            .zIndex(if (dragging) 1f else 0f)
                            .graphicsLayer { translationY = if (dragging) subDragOffset.floatValue else 0f },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Filled.DragHandle,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .padding(end = 4.dp)
                                .pointerInput(index, SubTodoDragHandler(index, draggingSubIndex, dragTargetIndex, subDragOffset, subTodoInputs, computeDragTarget))
                        )
                        val requester = subFocusRequesters.getOrNull(index)
                        OutlinedTextField(
                            value = text,
                            onValueChange = { subTodoInputs[index] = it },
                            placeholder = { Text(stringResource(R.string.sub_todo_placeholder)) },
                            singleLine = true,
                            modifier = Modifier.weight(1f).then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                        )
                        // Removes by position, so the rows after it shift up one index.
                        IconButton(onClick = { subTodoInputs.removeAt(index) }) {
                            Icon(Icons.Filled.Close, contentDescription = null)
                        }
                    }
                }
                // The button disappears at the limit. A new row starts empty and is marked as the
                // pending focus target.
                if (subTodoInputs.size < subLimit) {
                    TextButton(onClick = {
                        subTodoInputs.add("")
                        pendingFocusIndex.value = subTodoInputs.lastIndex
                    }) {
                        addIconSmall()
                        Spacer(Modifier.width(4.dp))
                        Text(stringResource(R.string.add_sub_todo), fontSize = 13.sp)
                    }
                }

                if (editing == null) {
                    Row(
                        modifier = Modifier.toggleable(value = saveAsTemplate, onValueChange = { saveAsTemplate = it }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(checked = saveAsTemplate, onCheckedChange = null)
                        Text("保存为待办套装", fontSize = 13.sp)
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)
                ) {
                    OutlinedButton(onClick = onDismiss, content = cancelOutlinedLabel)
                    // The button is disabled while the title is blank. save checks the same
                    // condition.
                    Button(onClick = save, enabled = title.isNotBlank(), content = okButtonLabel)
                }
            }
        }
    }

    if (showCategoryDialog) {
        // Remembered inside the conditional, so the name starts empty again each time the category
        // dialog opens.
        var name by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCategoryDialog = false },
            title = newCategoryTitle,
            text = {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text(stringResource(R.string.category_name_hint)) },
                    singleLine = true
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (name.isNotBlank()) {
                            // Blank names are ignored. The new category is also selected in this
                            // dialog.
                            todoViewModel.addTodoCategory(name)
                            category = name.trim()
                        }
                        showCategoryDialog = false
                    },
                    content = okLabel
                )
            },
            dismissButton = { TextButton(onClick = { showCategoryDialog = false }, content = cancelButtonLabel) }
        )
    }

    if (showCalendar) {
        // The calendar shares the dates list and the same pickDate rules as the quick chips.
        DateCalendarDialog(selected = dates, onPick = pickDate, onDismiss = { showCalendar = false })
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/** A month grid to pick dates from today on. */
@Composable
private fun DateCalendarDialog(selected: List<LocalDate>, onPick: (LocalDate) -> Unit, onDismiss: () -> Unit) {
    // Starts at the current month. The arrows move freely in both directions, and only the day
    // cells limit what can be picked.
    var month by remember { mutableStateOf(YearMonth.now()) }
    val today = LocalDate.now()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { month = month.minusMonths(1) }, content = previousMonthIcon)
                Text("${month.year}年${month.monthValue}月", modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 16.sp)
                IconButton(onClick = { month = month.plusMonths(1) }, content = nextMonthIcon)
            }
        },
        text = {
            Column {
                Row {
                    listOf("一", "二", "三", "四", "五", "六", "日").forEach {
                        Text(it, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, fontSize = 12.sp)
                    }
                }
                // 周一为一周的第一天
                val lead = month.atDay(1).dayOfWeek.value - 1
                // The leading blanks plus the month's days, rounded up to whole weeks. A 28-day
                // month starting on Monday gives (0 + 28 + 6) / 7 = 4 rows, and a 31-day month
                // starting on Wednesday gives (2 + 31 + 6) / 7 = 5.
                val weeks = (lead + month.lengthOfMonth() + 6) / 7
                repeat(weeks) { week ->
                    Row {
                        // Maps a cell to a day of the month. With lead 2, week 0 column 0 gives
                        // -1, a blank cell, and column 2 gives 1.
                        repeat(7) { column ->
                            val day = week * 7 + column - lead + 1
                            Box(Modifier.weight(1f).aspectRatio(1f), contentAlignment = Alignment.Center) {
                                // Cells outside the month stay empty but keep their square weight,
                                // so the columns stay aligned.
                                if (day in 1..month.lengthOfMonth()) {
                                    val date = month.atDay(day)
                                    val picked = date in selected
                                    Box(
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .padding(2.dp)
                                            .clip(CircleShape)
                                            .background(if (picked) MaterialTheme.colorScheme.primary else Color.Transparent)
                                            .clickable(enabled = !date.isBefore(today)) { onPick(date) },
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text(
                                            "$day",
                                            fontSize = 13.sp,
                                            color = when {
                                                // The picked colour wins over the dimming for past
                                                // dates.
                                                picked -> MaterialTheme.colorScheme.onPrimary
                                                date.isBefore(today) -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)
                                                else -> MaterialTheme.colorScheme.onSurface
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = completeLabel) }
    )
}

/** The reward of the todo just completed and the goal bonus it brought, for a moment. */
@Composable
private fun RewardNoticeBar(notice: RewardNotice, modifier: Modifier, onTimeout: () -> Unit) {
    // Keyed on notice, so replacing it with a different value restarts the 2.5-second timer.
    LaunchedEffect(notice) {
        delay(REWARD_NOTICE_MS)
        onTimeout()
    }
    Surface(
        modifier = modifier.padding(bottom = 96.dp),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.inverseSurface
    ) {
        Column(Modifier.padding(horizontal = 18.dp, vertical = 10.dp)) {
            notice.reward?.takeIf { it.isNotBlank() }?.let {
                Text(stringResource(R.string.reward_display_format, it), color = MaterialTheme.colorScheme.inverseOnSurface, fontSize = 13.sp)
            }
            // The bonus line appears only for a positive bonus, and the reward line only for a
            // non-blank reward.
            if (notice.bonus > 0) {
                Text(stringResource(R.string.goal_bonus_toast, notice.bonus), color = MaterialTheme.colorScheme.inverseOnSurface, fontSize = 13.sp)
            }
        }
    }
}

/** The day's goal reached: fireworks, the reward and the goal bonus; a tap closes it. */
@Composable
private fun GoalCelebrationDialog(reward: String, bonus: Int, onDismiss: () -> Unit) {
    // Five bursts, one per colour, placed at 15–85% of the width and 10–50% of the height. They
    // start 0, 220, 440, 660 and 880ms in. They are remembered so positions stay put across
    // recompositions.
    val bursts = remember {
        List(FIREWORK_COLORS.size) { i ->
            FireworkBurst(x = 0.15f + Random.nextFloat() * 0.7f, y = 0.1f + Random.nextFloat() * 0.4f, color = FIREWORK_COLORS[i], delayMs = i * 220L)
        }
    }
    var elapsedMs by remember { mutableLongStateOf(0L) }
    LaunchedEffect(Unit) {
        // The sound plays once, when the dialog first composes.
        EnergySound.playCelebrate()
        val start = withFrameNanos { it }
        // With five colours the total is 880 + 900 = 1780ms. Each frame updates elapsedMs, which
        // redraws the Canvas. The loop stops once every burst has faded.
        val total = bursts.maxOf { it.delayMs } + FIREWORK_MS
        while (elapsedMs < total) {
            elapsedMs = (withFrameNanos { it } - start) / 1_000_000L
        }
    }
    Dialog(onDismissRequest = onDismiss) {
        // Tapping the card closes the dialog, as does a dismiss request from outside it.
        Surface(shape = RoundedCornerShape(24.dp), modifier = Modifier.clickable(onClick = onDismiss)) {
            Box {
                // matchParentSize lets the Canvas take the size the Column sets, without affecting
                // it.
                Canvas(Modifier.matchParentSize()) { bursts.forEach { drawFirework(it, elapsedMs) } }
                Column(Modifier.padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Filled.EmojiEvents, contentDescription = null, tint = COIN_GOLD, modifier = Modifier.size(56.dp))
                    Text(stringResource(R.string.goal_reached_title), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        if (reward.isNotBlank()) stringResource(R.string.goal_reached_reward, reward)
                        else stringResource(R.string.goal_reached_no_reward),
                        textAlign = TextAlign.Center
                    )
                    if (bonus > 0) {
                        Text("${stringResource(R.string.goal_bonus_label)} +$bonus", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(stringResource(R.string.tap_to_close), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** Twelve sparks flying out of the burst's point and fading over FIREWORK_MS. */
private fun DrawScope.drawFirework(burst: FireworkBurst, elapsedMs: Long) {
    // Progress through this burst's lifetime. With a 220ms delay and 670ms elapsed, t = 450 / 900
    // = 0.5, so the sparks are 28dp out at half alpha.
    val t = (elapsedMs - burst.delayMs).toFloat() / FIREWORK_MS
    // Nothing is drawn before the burst starts or once it has finished.
    if (t <= 0f || t >= 1f) return
    val center = Offset(size.width * burst.x, size.height * burst.y)
    val reach = 56.dp.toPx() * t
    repeat(12) { i ->
        val angle = (i * PI / 6).toFloat()
        drawCircle(burst.color.copy(alpha = 1f - t), radius = 3.dp.toPx(), center = center + Offset(cos(angle) * reach, sin(angle) * reach))
    }
}

/** The daily entry's lucky bonus: coins fly from the middle of the screen to the goal bar at [target]. */
@Composable
private fun LuckyCoinsOverlay(celebration: LuckyCelebration, target: Offset, onArrive: () -> Unit, onFinished: () -> Unit) {
    // The coin count is points clamped to 3..12, and each coin starts 90ms after the previous one.
    // Durations are 700–999ms, radii 6–9dp, start jitter ±40 × ±20 units, and arcs 80–160 units.
    // Everything is regenerated for each new celebration.
    val coins = remember(celebration) {
        List(celebration.points.coerceIn(3, 12)) { i ->
            CoinParticle(
                delayMs = i * 90L,
                startJitter = Offset(Random.nextFloat() * 80f - 40f, Random.nextFloat() * 40f - 20f),
                arcHeight = 80f + Random.nextFloat() * 80f,
                curveSide = if (i % 2 == 0) 1f else -1f,
                durationMs = 700L + Random.nextLong(0, 300),
                radius = 6f + Random.nextFloat() * 3f
            )
        }
    }
    // Resets to 0 whenever a new celebration arrives.
    var elapsedMs by remember(celebration) { mutableLongStateOf(0L) }
    LaunchedEffect(celebration) {
        val start = withFrameNanos { it }
        // Counts the onArrive calls made so far, so each landed coin triggers exactly one, even
        // when several land in the same frame.
        var arrived = 0
        // 金币全部到达后再停留一会儿，让文字看得清
        val total = coins.maxOf { it.finishMs } + 600L
        // elapsedMs is measured from the first frame. Updating it each frame both drives the
        // drawing and advances the landing count.
        while (elapsedMs < total) {
            elapsedMs = (withFrameNanos { it } - start) / 1_000_000L
            val landedCount = coins.count { elapsedMs >= it.finishMs }
            while (arrived < landedCount) {
                onArrive()
                arrived++
            }
        }
        // Runs once the last coin has landed and the extra pause has passed.
        onFinished()
    }
    Box(Modifier.fillMaxSize()) {
        Canvas(Modifier.fillMaxSize()) {
            // Coins start at the horizontal centre, 45% of the way down the overlay.
            val from = Offset(size.width / 2f, size.height * 0.45f)
            coins.forEach { coin ->
                val p = ((elapsedMs - coin.delayMs).toFloat() / coin.durationMs).coerceIn(0f, 1f)
                // A coin is skipped before its delay and after it lands, so each one disappears on
                // arrival.
                if (elapsedMs < coin.delayMs || p >= 1f) return@forEach
                // Multiplying the jitter by density treats its units as dp.
                val start = from + coin.startJitter * density
                // Smoothstep easing: p = 0.25 gives 0.156 and p = 0.5 gives 0.5, so coins start
                // and end slowly.
                val eased = p * p * (3f - 2f * p)
                // 沿弧线飞向目标：中段抬高 arcHeight，并按 curveSide 向一侧偏
                val lift = 4f * eased * (1f - eased)
                // lift is 0 at both ends and 1 at eased = 0.5, so a coin starts at start and ends
                // exactly at target. At the midpoint a coin with arcHeight 100 sits 100dp higher
                // and 40dp to its curveSide.
                val position = start + (target - start) * eased +
                    Offset(coin.curveSide * lift * coin.arcHeight * 0.4f * density, -lift * coin.arcHeight * density)
                // An outer disc and an inner disc at 55% of the radius, drawn at the same centre.
                drawCircle(COIN_GOLD, radius = coin.radius.dp.toPx(), center = position)
                drawCircle(Color(0xFFE0A100), radius = coin.radius.dp.toPx() * 0.55f, center = position)
            }
        }
        // The label stays centred for the whole overlay, including the pause after the last coin
        // lands.
        Text(
            "幸运加成 +${celebration.points} 积分",
            modifier = Modifier
                .align(Alignment.Center)
                .background(Color(0xCC000000), RoundedCornerShape(16.dp))
                .padding(horizontal = 16.dp, vertical = 8.dp),
            color = COIN_GOLD,
            fontWeight = FontWeight.Bold
        )
    }
}

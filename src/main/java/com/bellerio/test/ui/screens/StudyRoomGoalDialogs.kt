package com.bellerio.test.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.Todo
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

internal const val GOAL_MODE_JOIN = "JOIN"
internal const val GOAL_MODE_REDO = "REDO"

@Composable
internal fun StudyGoalDialog(
    seatNo: Int,
    mode: String,
    todos: List<Todo>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (StudyGoal, List<Long>) -> Unit
) {
    // The initial values 25 and 30 below must stay in these lists. Otherwise indexOf returns -1,
    // no cell is highlighted, and the hidden default is still submitted.
    val durationOptions = listOf(15, 25, 45, 60, 90, 120)
    val pointsOptions = listOf(10, 20, 30, 50, 80, 100)
    // The plain remember has no keys, so these choices survive recomposition and reset only when
    // the dialog leaves composition.
    var goalType by remember { mutableStateOf("DURATION") } // DURATION / POINTS / OPEN
    var durationMinutes by remember { mutableIntStateOf(25) }
    var targetPoints by remember { mutableIntStateOf(30) }
    val selectedState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    val selectedTodoIds by selectedState

    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(
                onClick = {
                    val goal = if (goalType == "OPEN") {
                        // 正向计时不设时长和积分目标
                        StudyGoal(type = "OPEN", durationMinutes = 0, targetPoints = 0)
                    } else {
                        StudyGoal(type = goalType, durationMinutes = durationMinutes, targetPoints = targetPoints)
                    }
                    onConfirm(goal, selectedTodoIds.map { it.toLong() })
                },
                enabled = !isSubmitting
            ) { Text(if (isSubmitting) "处理中…" else if (mode == GOAL_MODE_JOIN) "入座" else "开始自习") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("取消") }
        },
        title = { Text(if (mode == GOAL_MODE_JOIN) "入座 $seatNo 号座位" else "重新选择自习目标", fontWeight = FontWeight.Bold) },
        text = {
            Column(
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                Text("自习目标", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(8.dp))
                // Each chip has weight 1f, so the three split the row evenly; tapping one only
                // rewrites goalType, which swaps the panel rendered below.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GoalTypeChip(
                        label = "计划时长",
                        selected = goalType == "DURATION",
                        modifier = Modifier.weight(1f),
                        onClick = { goalType = "DURATION" }
                    )
                    GoalTypeChip(
                        label = "计划积分",
                        selected = goalType == "POINTS",
                        modifier = Modifier.weight(1f),
                        onClick = { goalType = "POINTS" }
                    )
                    GoalTypeChip(
                        label = "正向计时",
                        selected = goalType == "OPEN",
                        modifier = Modifier.weight(1f),
                        onClick = { goalType = "OPEN" }
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                // The final else covers POINTS and any other value that is neither OPEN nor
                // DURATION.
                if (goalType == "OPEN") {
                    Text(
                        "不限时长，想学多久学多久，随时可结束",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // The body of this Surface is the shared scoringRules lambda, drawn on a 60%
                    // alpha surfaceVariant background.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f),
                        content = StudyRoomGoalDialogLabels.scoringRules
                    )
                } else if (goalType == "DURATION") {
                    Text("计划学习时长（右侧进度条满即完成）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Six options in three columns give two full rows; the tapped index maps back
                    // through durationOptions, so index 4 stores 90.
                    OptionGrid(
                        labels = durationOptions.map { "$it 分钟" },
                        selectedIndex = durationOptions.indexOf(durationMinutes),
                        columns = 3,
                        onSelect = { durationMinutes = durationOptions[it] }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "到点后会提醒你是否继续自习，可重新选择目标",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                } else {
                    Text("计划获得积分（每满 5 分钟按在线人数结算一次）", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                    Spacer(modifier = Modifier.height(8.dp))
                    // Works like the duration grid: index 3 stores 50 points, and the unused
                    // duration value is kept untouched.
                    OptionGrid(
                        labels = pointsOptions.map { "$it 分" },
                        selectedIndex = pointsOptions.indexOf(targetPoints),
                        columns = 3,
                        onSelect = { targetPoints = pointsOptions[it] }
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        "自习室人越多，每 5 分钟获得的积分越高",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    )
                }

                if (mode == GOAL_MODE_JOIN && todos.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(14.dp))
                    Text("关联待办（可不选）", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(6.dp))
                    LazyColumn(modifier = Modifier.heightIn(max = 132.dp)) {
                        items(
                            todos.size,
                            key = StudyGoalItemKey({ (it as Todo).id }, todos),
                            contentType = StudyGoalItemContentType(StudyGoalNullContentType, todos),
                            itemContent = { StudyGoalItemContent(todos, selectedState)(this, it) }
                        )
                    }
                }
            }
        }
    )
}

/**
 * A clickable Surface whose background and text colors flip between primary/onPrimary and
 * surfaceVariant/onSurfaceVariant on selected; the caller's modifier carries the row weight.
 */
@Composable
private fun GoalTypeChip(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Surface(
        modifier = modifier.clickable { onClick() },
        shape = RoundedCornerShape(10.dp),
        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Text(
            text = label,
            modifier = Modifier.padding(vertical = 9.dp),
            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Splits labels into rows of `columns` with chunked and rebuilds each flat index as rowIndex *
 * columns + colIndex. For 6 labels in 3 columns, row 1 column 1 gives index 4. A selectedIndex of
 * -1 highlights nothing.
 */
@Composable
private fun OptionGrid(
    labels: List<String>,
    selectedIndex: Int,
    columns: Int,
    onSelect: (Int) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        labels.chunked(columns).forEachIndexed { rowIndex, rowItems ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEachIndexed { colIndex, label ->
                    val index = rowIndex * columns + colIndex
                    val selected = index == selectedIndex
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .clickable { onSelect(index) },
                        shape = RoundedCornerShape(10.dp),
                        color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.padding(vertical = 8.dp),
                            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
                // 末行不足时用空位补齐
                repeat(columns - rowItems.size) {
                    // With 5 labels and 3 columns the second row gets one weighted spacer, so its
                    // two cells keep the width of the first row's cells.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * A pure confirmation. seatNo, currentSeatNo and remainingSwitches are only shown, and the limit
 * of 3 in the text is fixed wording that is not checked here.
 */
@Composable
internal fun SwitchSeatDialog(
    seatNo: Int,
    currentSeatNo: Int,
    remainingSwitches: Int,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Outside dismissal is ignored while the switch request runs, matching the disabled buttons.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(onClick = onConfirm, enabled = !isSubmitting) {
                Text(if (isSubmitting) "换座中…" else "换座")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("取消") }
        },
        title = { Text("换到 $seatNo 号座位？", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("你现在在 $currentSeatNo 号座位，换座不会中断自习，目标和已经获得的积分都会保留。", fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text("本次入座还可以换 $remainingSwitches 次座位（会员每次入座最多换 3 次）。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    )
}

/**
 * Has no submitting flag. Dismissing the dialog calls onFinish, so an outside tap ends the session
 * just like the "结束自习" button.
 */
@Composable
internal fun GoalDoneDialog(
    goalType: String,
    durationMinutes: Int,
    targetPoints: Int,
    onContinue: () -> Unit,
    onFinish: () -> Unit
) {
    // Only POINTS gets the points wording; DURATION, OPEN and any other type fall back to the
    // minutes sentence.
    val text = if (goalType == "POINTS") {
        "你已经完成了 $targetPoints 积分的自习目标，休息一下还是继续挑战？"
    } else {
        "你已经完成了 $durationMinutes 分钟的自习计划，休息一下还是继续挑战？"
    }
    AlertDialog(
        onDismissRequest = onFinish,
        confirmButton = {
            Button(onClick = onContinue) { Text("继续自习") }
        },
        dismissButton = {
            TextButton(onClick = onFinish) { Text("结束自习") }
        },
        title = { Text("目标完成", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text(text, fontSize = 14.sp)
                Spacer(Modifier.height(6.dp))
                Text("继续自习可以重新选择时长或积分目标，座位和已得积分都会保留。", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            }
        }
    )
}

/** 房主关闭无人自习的房间；reward>0 时提示可领取的房主奖励。 */
@Composable
internal fun CloseRoomDialog(
    totalScore: Int,
    reward: Int,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        confirmButton = {
            Button(onClick = onConfirm, enabled = !isSubmitting) {
                // Submitting wins, then a positive reward adds the amount to the label. A zero or
                // negative reward shows a plain "关闭".
                Text(
                    if (isSubmitting) "关闭中…"
                    else if (reward > 0) "关闭并领取 +$reward"
                    else "关闭"
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("取消") }
        },
        title = { Text("关闭自习室？", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                Text("房间里现在没有人在自习，关闭后会从大厅移除。", fontSize = 14.sp)
                Spacer(Modifier.height(8.dp))
                // The choice rests on reward alone. totalScore is only shown, and the 5% is fixed
                // text; nothing here derives reward from totalScore.
                val rewardText = if (reward > 0)
                    "本室累计产生 $totalScore 积分，作为房主你可以获得 5% 的奖励，即 +$reward 积分。"
                else
                    "本室还没有产生积分，关闭后没有房主奖励。"
                Text(rewardText, color = MaterialTheme.colorScheme.primary, fontSize = 13.sp)
            }
        }
    )
}

/**
 * 离开自习室确认：已入座时提示剩余时长和本时段可得积分，目标未完成时提示扣分情况。
 */
@Composable
internal fun ExitStudyRoomDialog(
    hasSeat: Boolean,
    slotRemainSeconds: Long?,
    slotScore: Int,
    goalCompleted: Boolean,
    penaltyPoints: Int,
    goalType: String = "DURATION",
    onStay: () -> Unit,
    onLeave: () -> Unit
) {
    // Null remaining time counts as 0 seconds. Seconds round up to whole minutes with a floor of
    // 1, so 61 s shows 2, 30 s shows 1, and 0 or negative shows 1.
    val remainMinutes = ceil(((slotRemainSeconds ?: 0L) / 60.0)).toInt().coerceAtLeast(1)
    // Dismissing means staying; only the explicit "离开" button calls onLeave.
    AlertDialog(
        onDismissRequest = onStay,
        confirmButton = {
            Button(onClick = onLeave) { Text("离开") }
        },
        dismissButton = {
            TextButton(onClick = onStay) { Text("继续学习") }
        },
        title = { Text("结束自习？", fontWeight = FontWeight.Bold) },
        text = {
            Column(horizontalAlignment = Alignment.Start) {
                if (!hasSeat) {
                    Text("你还没有入座，离开后将返回自习室大厅。", fontSize = 14.sp)
                } else {
                    Text(
                        "还有 $remainMinutes 分钟就能获得 +$slotScore 积分，离开后本次自习中断，确定要离开吗？",
                        fontSize = 14.sp
                    )
                }
                // The penalty line shows only for a seated user whose goal is unfinished. goalType
                // defaults to DURATION when the caller omits it.
                if (hasSeat && !goalCompleted) {
                    Spacer(Modifier.height(8.dp))
                    // OPEN is checked before the generic penalty branch, so an OPEN session never
                    // shows the 20% wording. penaltyPoints is shown as given and not computed
                    // here.
                    val penaltyText = when {
                        goalType == "OPEN" && penaltyPoints > 0 -> "正向计时未满 10 分钟，现在离开将扣回本次已获得的 ${penaltyPoints} 积分。"
                        goalType == "OPEN" -> "正向计时未满 10 分钟，现在离开本次自习不会获得积分。"
                        penaltyPoints > 0 -> "当前计划尚未完成，离开将按已获得积分的 20% 扣除 $penaltyPoints 分。"
                        else -> "当前计划尚未完成，现在离开本次自习将中断。"
                    }
                    Text(
                        penaltyText,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 13.sp
                    )
                }
            }
        }
    )
}

/**
 * Each of burst.count particles follows a quadratic Bézier curve from burst.from to burst.to,
 * drawn as a glow, a core dot and a short trailing line. A null burst, or progress at or outside 0
 * and 1, draws nothing.
 */
@Composable
internal fun PointsBurstOverlay(
    burst: PointsBurst?,
    progress: Float,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val currentBurst = burst ?: return@Canvas
        if (progress <= 0f || progress >= 1f) return@Canvas
        val start = currentBurst.from
        val end = currentBurst.to
        // 二次贝塞尔曲线的控制点，位于起止点上方
        val apex = Offset(
            x = (start.x + end.x) / 2f,
            y = minOf(start.y, end.y) - size.height * 0.16f
        )
        val particleColor = Color(0xFFFFD166)

        // Particle i starts at progress 0.05 * i, and the remaining span is floored at 0.25. Index
        // 4 at progress 0.6 gives (0.6 − 0.2) / 0.8 = 0.5. From index 20 on, the delay reaches 1,
        // and since progress stays below 1 those particles are never drawn.
        repeat(currentBurst.count) { index ->
            val delay = index * 0.05f
            val localProgress = ((progress - delay) / (1f - delay).coerceAtLeast(0.25f)).coerceIn(0f, 1f)
            if (localProgress <= 0f) return@repeat

            // This is B(t) = (1−t)²P0 + 2(1−t)t·P1 + t²P2. In the example above, t = 0.5 gives x =
            // 25 + 100 + 75 = 200 and y = 200 + 20 + 50 = 270.
            val oneMinus = 1f - localProgress
            val quadX = oneMinus * oneMinus * start.x +
                2f * oneMinus * localProgress * apex.x +
                localProgress * localProgress * end.x
            val quadY = oneMinus * oneMinus * start.y +
                2f * oneMinus * localProgress * apex.y +
                localProgress * localProgress * end.y
            // The wobble is in raw pixels, up to 14 horizontally and 8 vertically, and is scaled
            // by (1 − t), so it fades to zero as the particle reaches its target.
            val scatterX = sin(index * 1.7f + localProgress * 9f) * 14f * oneMinus
            val scatterY = cos(index * 1.1f + localProgress * 7f) * 8f * oneMinus
            // Opacity falls linearly from 1 at launch to 0.18 on arrival, so particles stay
            // faintly visible at the end.
            val alpha = (1f - localProgress * 0.82f).coerceIn(0f, 1f)
            val offset = Offset(quadX + scatterX, quadY + scatterY)

            // The soft halo uses 22% of the particle alpha at a 9 dp radius; the solid core is
            // drawn next at 3.4 dp, on top of it.
            drawCircle(
                color = particleColor.copy(alpha = alpha * 0.22f),
                radius = 9.dp.toPx(),
                center = offset
            )
            drawCircle(
                color = particleColor.copy(alpha = alpha),
                radius = 3.4.dp.toPx(),
                center = offset
            )

            // The tail point sits 0.08 further back on the same curve with the same scatter. Below
            // t = 0.08 it stays pinned to the start, and the tail stretches out as the head moves.
            val tailProgress = (localProgress - 0.08f).coerceAtLeast(0f)
            val oneMinusTail = 1f - tailProgress
            val tailPoint = Offset(
                x = oneMinusTail * oneMinusTail * start.x +
                    2f * oneMinusTail * tailProgress * apex.x +
                    tailProgress * tailProgress * end.x + scatterX,
                y = oneMinusTail * oneMinusTail * start.y +
                    2f * oneMinusTail * tailProgress * apex.y +
                    tailProgress * tailProgress * end.y + scatterY
            )
            // The tail is drawn last, at half the particle alpha, with round caps so it blends
            // into the core dot.
            drawLine(
                color = particleColor.copy(alpha = alpha * 0.50f),
                start = tailPoint,
                end = offset,
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}

// Shared composable lambdas used by the study room goal dialogs.
private object StudyRoomGoalDialogLabels {

    internal val `lambda$-323815296`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Scoring rules shown in the dialog body.
    internal val scoringRules: @Composable () -> Unit = {
        Column(modifier = Modifier.padding(10.dp)) {
            // This column renders inside the OPEN-mode Surface of StudyGoalDialog, padded 10 dp
            // within its rounded background.
            Text(
                "\u00b7 \u5165\u5ea7\u6ee1 10 \u5206\u949f\u540e\uff0c\u968f\u65f6\u7ed3\u675f\u90fd\u4e0d\u6263\u5206",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            Spacer(Modifier.height(4.dp))
            // The second rule uses the theme's error color, while the first uses onSurfaceVariant,
            // so this line stands out from the one above.
            Text(
                "\u00b7 \u4e0d\u6ee1 10 \u5206\u949f\u5c31\u7ed3\u675f\uff0c\u4e0d\u4f1a\u83b7\u5f97\u672c\u6b21\u79ef\u5206",
                color = MaterialTheme.colorScheme.error,
                fontSize = 11.sp
            )
        }
    }

    internal val `lambda$-1354312514`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u5f53\u524d\u5ea7\u4f4d")
    }

    internal val `lambda$-120653445`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u81ea\u4e60")
    }

    internal val `lambda$1800942284`: @Composable RowScope.() -> Unit = {
        Text("\u7ed3\u675f\u81ea\u4e60")
    }

    internal val `lambda$72702951`: @Composable () -> Unit = {
        Text("\u81ea\u4e60\u76ee\u6807\u5b8c\u6210", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$1538613995`: @Composable RowScope.() -> Unit = {
        Text("\u518d\u7b49\u7b49")
    }

    internal val `lambda$-1442008762`: @Composable () -> Unit = {
        Text("\u5173\u95ed\u81ea\u4e60\u5ba4\uff1f", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$100597466`: @Composable RowScope.() -> Unit = {
        Text("\u79bb\u5f00")
    }

    internal val `lambda$514409707`: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u81ea\u4e60")
    }

    internal val `lambda$1285681734`: @Composable () -> Unit = {
        Text("\u8981\u79bb\u5f00\u81ea\u4e60\u5ba4\u5417\uff1f", fontWeight = FontWeight.Bold)
    }
}

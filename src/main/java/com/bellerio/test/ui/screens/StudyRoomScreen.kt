package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.StudyRoomSeat
import com.bellerio.test.data.model.StudyRoomSnapshot
import com.bellerio.test.data.model.Todo
import com.bellerio.test.data.model.User
import com.bellerio.test.ui.components.AmbientSoundDialog
import com.bellerio.test.ui.screens.ComposableSingletonsStudyRoomScreen as Pieces
import com.bellerio.test.utils.AmbientSound
import com.bellerio.test.utils.EnergySound
import com.bellerio.test.utils.GREETING_MAX_LENGTH
import com.bellerio.test.utils.GREETING_PRESETS
import com.bellerio.test.utils.GreetingSettings
import com.bellerio.test.utils.SoundSettings
import com.bellerio.test.utils.assignFriendBadgeIndexes
import com.bellerio.test.utils.greetingBubbleRemainMillis
import com.bellerio.test.utils.greetingCodePointCount
import com.bellerio.test.utils.sanitizeGreetingContent
import com.bellerio.test.viewmodel.ChatViewModel
import com.bellerio.test.viewmodel.FriendViewModel
import com.bellerio.test.viewmodel.StudyRoomViewModel
import kotlinx.coroutines.delay

/** 房间状态轮询间隔（毫秒） */
private const val ROOM_POLL_MS = 5000L

/** 正向计时满这么多分钟后离开不扣分（与服务端规则一致） */
private const val OPEN_SAFE_MINUTES = 10

/** 未完成计划离开时扣除已得积分的百分比（与服务端规则一致） */
private const val LEAVE_PENALTY_PERCENT = 20

/** 房主关闭房间时获得本室累计积分的百分比 */
private const val OWNER_REWARD_PERCENT = 5

/** 好友对徽章的配色，按角标循环取 */
private val FRIEND_BADGE_COLORS = listOf(
    Color(0xFFFF7A59), Color(0xFF4C9AFF), Color(0xFF36B37E), Color(0xFFB57CFF), Color(0xFFFFC400)
)

/**
 * 自习室房内页：座位、目标、打招呼、好友邀请、排行榜、背景音和离开/关闭。
 * 返回键打开离开确认；房间状态每 [ROOM_POLL_MS] 拉一次快照保持新鲜。
 */
@Composable
fun StudyRoomScreen(
    viewModel: StudyRoomViewModel,
    friendViewModel: FriendViewModel,
    chatViewModel: ChatViewModel,
    currentUser: User?,
    todoItems: List<Todo>,
    onCompleteTodo: (Todo) -> Unit,
    onSetFeedVisible: (Boolean) -> Unit,
    studyMultiplier: Double
) {
    val context = LocalContext.current
    val snapshot = viewModel.snapshot
    val roomId = viewModel.activeRoomId
    val mySeatNo = snapshot?.mySeatNo
    // User ids arrive as strings. A missing or non-numeric id yields null, which matches no
    // greeting author in the bubble effect.
    val myUserId = currentUser?.id?.toLongOrNull()

    var showExit by remember { mutableStateOf(false) }
    var joinSeatNo by remember { mutableStateOf<Int?>(null) }
    var switchSeatNo by remember { mutableStateOf<Int?>(null) }
    var redoGoal by remember { mutableStateOf(false) }
    var showClose by remember { mutableStateOf(false) }
    var showGreet by remember { mutableStateOf(false) }
    var showInvite by remember { mutableStateOf(false) }
    var showRanking by remember { mutableStateOf(false) }
    var showSound by remember { mutableStateOf(false) }
    var ambientOn by remember { mutableStateOf(false) }
    var memberSeat by remember { mutableStateOf<StudyRoomSeat?>(null) }
    var reportSeat by remember { mutableStateOf<StudyRoomSeat?>(null) }
    // 已确认过“目标完成”的目标（以目标开始时间区分）
    var goalDoneAck by remember { mutableStateOf<Long?>(null) }
    // A wall-clock copy refreshed by the one-second loop below. Reading it in the grid makes a
    // bubble disappear within a second of expiring, even when no new snapshot arrives.
    var nowMillis by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Bubbles are keyed by author user id, so each user has at most one bubble and a newer
    // greeting replaces the older one. Expired entries stay in the map and are filtered out when
    // read.
    val bubbles = remember { mutableStateMapOf<Long, GreetingBubbleState>() }

    // Intercepts the system back press so it opens the exit confirmation instead of leaving the
    // screen directly.
    BackHandler { showExit = true }
    // Runs once per entry into composition. It hides the feed while the room is shown, and on
    // disposal it restores the feed and stops ambient sound, so the audio ends when the screen
    // goes away.
    DisposableEffect(Unit) {
        onSetFeedVisible(false)
        onDispose {
            onSetFeedVisible(true)
            AmbientSound.stop()
        }
    }
    // 轮询房间快照；房间关闭时 refreshSnapshot 会把人送回大厅
    LaunchedEffect(roomId) {
        // roomId is captured when the effect starts. A different id restarts the effect, and null
        // ends it before the first pass. Because the delay runs before each call, the first
        // refresh comes only after one full interval.
        while (roomId != null) {
            delay(ROOM_POLL_MS)
            viewModel.refreshSnapshot()
        }
    }
    LaunchedEffect(Unit) {
        // Updates nowMillis every second for the life of the screen. Only the bubble expiry check
        // in the grid reads it.
        while (true) {
            delay(1000)
            nowMillis = System.currentTimeMillis()
        }
    }
    // Same handling as the lobby: an error wins over a notice, each new value produces one toast,
    // and then the message is cleared through the view model.
    LaunchedEffect(viewModel.actionError, viewModel.actionNotice) {
        (viewModel.actionError ?: viewModel.actionNotice)?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearActionMessage()
        }
    }
    // Friends are loaded up front so the member card can tell friends apart from strangers.
    LaunchedEffect(Unit) { friendViewModel.loadFriends() }

    // 新到的招呼变成座位上的气泡；屏蔽时只显示自己的
    LaunchedEffect(snapshot?.greetings, viewModel.myLastGreeting) {
        // One timestamp is used for the whole pass, so every bubble created here expires relative
        // to the same moment.
        val now = System.currentTimeMillis()
        (snapshot?.greetings.orEmpty() + listOfNotNull(viewModel.myLastGreeting)).forEach { g ->
            val uid = g.userId ?: return@forEach
            // A greeting with no author or no send time cannot be keyed or timed, so it is
            // skipped.
            val sentAt = g.sentAtMillis ?: return@forEach
            // While greetings are muted, only the user's own greeting becomes a bubble. Bubbles
            // already stored stay until they expire.
            if (GreetingSettings.muted && uid != myUserId) return@forEach
            // A greeting already shown with the same send time is skipped, so repeated polls that
            // return it do not push its expiry later.
            if (bubbles[uid]?.sentAtMillis == sentAt) return@forEach
            // The expiry is fixed at creation: now plus whatever greetingBubbleRemainMillis
            // returns for this send time.
            bubbles[uid] = GreetingBubbleState(g.content.orEmpty(), sentAt, now + greetingBubbleRemainMillis(sentAt, now))
        }
        // The greeting the user just sent is merged into the same pass and then consumed, so it is
        // folded in only once. Consuming it also changes an effect key, which relaunches this
        // effect with nothing new to add.
        if (viewModel.myLastGreeting != null) viewModel.consumeMyGreeting()
    }

    // 积分结算时从座位飞向积分栏的粒子，并播放音效
    val burstProgress = remember { Animatable(0f) }
    // Set for the duration of one animation and reset to null once animateTo completes. It carries
    // the particle count and both endpoints.
    var burst by remember { mutableStateOf<PointsBurst?>(null) }
    // The centre, in root coordinates, of the user's seat, reported by onGloballyPositioned.
    // Together with scoreCenter it stays Offset.Zero until that element has been laid out.
    var seatCenter by remember { mutableStateOf(Offset.Zero) }
    var scoreCenter by remember { mutableStateOf(Offset.Zero) }
    // -1 means there is no baseline yet, so the first earned value seen after taking a seat sets
    // the baseline without animating.
    var lastEarned by remember { mutableIntStateOf(-1) }
    LaunchedEffect(mySeatNo, snapshot?.myEarnedPoints) {
        val earned = snapshot?.myEarnedPoints ?: return@LaunchedEffect
        // Trace, while seated: the first snapshot shows 30 earned, so firstSeen is true, the
        // baseline becomes 30 and no burst plays. The next shows 37, so gained is 7. Any snapshot
        // without a seat resets the baseline to -1, so rejoining later does not animate points the
        // user already holds.
        val gained = earned - lastEarned
        val firstSeen = lastEarned < 0
        lastEarned = if (mySeatNo == null) -1 else earned
        if (mySeatNo == null || firstSeen || gained <= 0) return@LaunchedEffect
        // The particle count is clamped between 3 and 12. A gain of 7 gives 7 particles, a gain of
        // 13 gives 12, and a gain of 1 gives 3. A key change during the animation cancels this
        // coroutine and starts the effect over.
        burst = PointsBurst(gained.coerceIn(3, 12), seatCenter, scoreCenter)
        EnergySound.ensureLoaded(context)
        EnergySound.playDing()
        burstProgress.snapTo(0f)
        burstProgress.animateTo(1f, tween(1200, easing = LinearEasing))
        burst = null
    }

    // Example for a points goal: with a target of 30, 70 points earned now and 40 at goal start,
    // 30 have been gained, so the goal counts as done. A null snapshot counts as not done.
    val goalDone = snapshot?.let { isGoalDone(it) } == true
    val style = studyRoomStyleOf(snapshot?.room?.style)
    // Friend-pair indexes for each user id, turned into coloured badges on each occupied seat.
    val badges = assignFriendBadgeIndexes(snapshot?.friendPairs.orEmpty())

    Box(Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(style.start.copy(alpha = 0.35f), MaterialTheme.colorScheme.background)))
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { showExit = true }, content = Pieces.leaveRoomIcon)
                Column(Modifier.weight(1f)) {
                    Text(
                        snapshot?.room?.name ?: "自习室",
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        "${snapshot?.onlineCount ?: 0}/${snapshot?.room?.capacity ?: 0} 人在自习",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Toggles the global mute that the greeting effect checks. This changes only which
                // new greetings become bubbles.
                IconButton(onClick = { GreetingSettings.toggle() }, content = Pieces.greetingMuteIcon)
                IconButton(onClick = { showInvite = true }, content = Pieces.inviteFriendsIcon)
                IconButton(onClick = { showSound = true }, content = Pieces.ambientLibraryIcon)
                IconButton(onClick = { SoundSettings.toggle() }, content = Pieces.soundEffectsIcon)
            }

            Row(
                modifier = Modifier.padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The ranking is requested every time the dialog opens, and the dialog shows a
                // spinner while isLoadingRanking is set.
                TextButton(
                    onClick = {
                        showRanking = true
                        viewModel.loadRanking()
                    },
                    content = Pieces.rankingButtonContent
                )
                if (snapshot?.canCloseRoom == true) {
                    TextButton(onClick = { showClose = true }, content = Pieces.closeRoomLabel)
                }
                Text("本室累计 ${snapshot?.roomTotalScore ?: 0} 积分", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The multiplier tag appears only above 1.0 and prints the Double's default
                // string, so 1.5 shows as ×1.5.
                if (studyMultiplier > 1.0) {
                    Text(
                        "加成 ×$studyMultiplier",
                        color = Color(0xFFE8A200),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Until the first snapshot arrives, only the header and a spinner are shown.
            if (snapshot == null) {
                Box(Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp))
                }
            } else {
                // The card reports where its score text sits, and that position becomes the
                // burst's end point.
                MyStudyCard(
                    snapshot = snapshot,
                    onGreet = { showGreet = true },
                    onScorePlaced = { scoreCenter = it }
                )
                Spacer(Modifier.height(12.dp))
                // The seat count comes from the room's capacity, and falls back to the number of
                // seat records when the room is missing.
                val capacity = snapshot.room?.capacity ?: snapshot.seats.size
                // Seat numbers 1..capacity are split into rows of three. For example, capacity 8
                // gives [1,2,3], [4,5,6] and [7,8], and the short last row gets one spacer so its
                // cells keep a third of the width.
                Column(
                    modifier = Modifier.padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    (1..capacity).chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            row.forEach { seatNo ->
                                val seat = snapshot.seats.firstOrNull { it.seatNo == seatNo && it.userId != null }
                                // A bubble is passed only for an occupied seat whose stored
                                // greeting has not expired as of the latest clock tick.
                                val bubble = seat?.userId?.let { bubbles[it] }?.takeIf { it.expiresAtMillis > nowMillis }
                                // Badge colours cycle through the five FRIEND_BADGE_COLORS by
                                // (index - 1) modulo 5. Index 1 takes the first colour, and index
                                // 6 wraps back to it.
                                SeatCell(
                                    seatNo = seatNo,
                                    seat = seat,
                                    isMine = seatNo == mySeatNo,
                                    badges = seat?.userId?.let { uid ->
                                        badges[uid].orEmpty().map { FriendBadge(it, FRIEND_BADGE_COLORS[(it - 1) % FRIEND_BADGE_COLORS.size]) }
                                    }.orEmpty(),
                                    bubble = bubble?.content,
                                    modifier = Modifier
                                        .weight(1f)
                                        .onGloballyPositioned {
                                            // Only the user's own seat reports its centre, and
                                            // that centre is the burst's starting point.
                                            if (seatNo == mySeatNo) {
                                                seatCenter = it.positionInRoot() + Offset(it.size.width / 2f, it.size.height / 2f)
                                            }
                                        },
                                    onClick = {
                                        when {
                                            // An empty seat while unseated opens the join dialog.
                                            // An empty seat while seated opens the switch dialog.
                                            // Someone else's seat opens the member card, and
                                            // clicking your own seat does nothing.
                                            seat == null && mySeatNo == null -> joinSeatNo = seatNo
                                            seat == null -> switchSeatNo = seatNo
                                            seatNo != mySeatNo -> memberSeat = seat
                                        }
                                    }
                                )
                            }
                            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
                val linked = todoItems.filter { it.id.toLong() in snapshot.myTodoIds }
                if (mySeatNo != null && linked.isNotEmpty()) {
                    LinkedTodos(linked, onCompleteTodo)
                }
                Spacer(Modifier.height(24.dp))
            }
        }
        PointsBurstOverlay(burst, burstProgress.value, Modifier.fillMaxSize())
    }

    joinSeatNo?.let { seatNo ->
        StudyGoalDialog(
            seatNo = seatNo,
            mode = GOAL_MODE_JOIN,
            todos = todoItems.filter { !it.isCompleted },
            isSubmitting = viewModel.isJoining,
            onDismiss = { joinSeatNo = null },
            onConfirm = { goal, todoIds ->
                viewModel.joinSeat(seatNo, goal.durationMinutes, todoIds, goal.type, goal.targetPoints)
                joinSeatNo = null
            }
        )
    }
    // currentSeatNo falls back to 0 if the snapshot no longer shows a seat, and remainingSwitches
    // falls back to 0 when it is unknown.
    switchSeatNo?.let { seatNo ->
        SwitchSeatDialog(
            seatNo = seatNo,
            currentSeatNo = mySeatNo ?: 0,
            remainingSwitches = snapshot?.mySwitchRemaining ?: 0,
            isSubmitting = viewModel.isUpdating,
            onDismiss = { switchSeatNo = null },
            onConfirm = {
                viewModel.switchSeat(seatNo)
                switchSeatNo = null
            }
        )
    }
    if (redoGoal && mySeatNo != null) {
        StudyGoalDialog(
            seatNo = mySeatNo,
            mode = GOAL_MODE_REDO,
            todos = emptyList(),
            isSubmitting = viewModel.isUpdating,
            onDismiss = { redoGoal = false },
            onConfirm = { goal, _ ->
                viewModel.setGoal(goal.type, goal.durationMinutes, goal.targetPoints)
                redoGoal = false
            }
        )
    }
    // Shown once per goal. Both buttons record myGoalStartMillis as acknowledged, and a new goal
    // brings a new start time that no longer matches. The dialog is held back while the redo or
    // exit dialog is open.
    if (goalDone && !redoGoal && !showExit && goalDoneAck != snapshot?.myGoalStartMillis) {
        GoalDoneDialog(
            goalType = snapshot?.myGoalType ?: "DURATION",
            durationMinutes = snapshot?.myDurationMinutes ?: 0,
            targetPoints = snapshot?.myTargetPoints ?: 0,
            onContinue = {
                goalDoneAck = snapshot?.myGoalStartMillis
                redoGoal = true
            },
            onFinish = {
                goalDoneAck = snapshot?.myGoalStartMillis
                viewModel.exitRoom()
            }
        )
    }
    // slotScore and the penalty fall back to 0, and goalType falls back to DURATION, when no
    // snapshot is available. hasSeat mirrors mySeatNo.
    if (showExit) {
        ExitStudyRoomDialog(
            hasSeat = mySeatNo != null,
            slotRemainSeconds = snapshot?.slotRemainingSeconds,
            slotScore = snapshot?.slotScore ?: 0,
            goalCompleted = goalDone,
            penaltyPoints = snapshot?.let { leavePenalty(it) } ?: 0,
            goalType = snapshot?.myGoalType ?: "DURATION",
            onStay = { showExit = false },
            onLeave = {
                showExit = false
                viewModel.exitRoom()
            }
        )
    }
    // The reward preview uses integer division: a room total of 250 shows 250 * 5 / 100 = 12.
    if (showClose && snapshot != null) {
        CloseRoomDialog(
            totalScore = snapshot.roomTotalScore,
            reward = snapshot.roomTotalScore * OWNER_REWARD_PERCENT / 100,
            isSubmitting = viewModel.isUpdating,
            onDismiss = { showClose = false },
            onConfirm = {
                viewModel.closeRoom()
                showClose = false
            }
        )
    }
    // Member card for another occupant. A seat without a user id falls back to 0 for both the
    // friendship check and the friend request.
    memberSeat?.let { seat ->
        val uid = seat.userId ?: 0L
        val isFriend = friendViewModel.friends.any { it.userId == uid }
        AlertDialog(
            onDismissRequest = { memberSeat = null },
            title = { Text(seat.nickname ?: "同学", fontWeight = FontWeight.Bold) },
            text = {
                Text(
                    "${seat.seatNo} 号座位 · 已学 ${seat.learnedMinutes} 分钟 · 本次 +${seat.earnedPoints} 积分" +
                        if (isFriend) "\n你们已经是好友" else ""
                )
            },
            confirmButton = { TextButton(onClick = { memberSeat = null }, content = Pieces.gotItLabel) },
            dismissButton = {
                Row {
                    // Adding a friend is offered only when the occupant is not in the loaded
                    // friends list. The request message names the current room.
                    if (!isFriend) {
                        TextButton(
                            onClick = {
                                friendViewModel.sendRequest(uid, "一起在「${snapshot?.room?.name ?: "自习室"}」自习")
                                memberSeat = null
                            },
                            content = Pieces.addFriendLabel
                        )
                    }
                    // Report passes the seat to the report dialog and closes this card, so only
                    // one of the two dialogs is shown at a time.
                    TextButton(
                        onClick = {
                            reportSeat = seat
                            memberSeat = null
                        },
                        content = Pieces.reportLabel
                    )
                }
            }
        )
    }
    // Friend actions report through their own message, which is shown as a toast and cleared the
    // same way as room messages.
    LaunchedEffect(friendViewModel.message) {
        friendViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            friendViewModel.clearMessage()
        }
    }
    // Submitting closes the dialog right away. A seat without a user id sends no report.
    reportSeat?.let { seat ->
        ReportUserDialog(
            nickname = seat.nickname ?: "同学",
            isSubmitting = viewModel.isReporting,
            onDismiss = { reportSeat = null },
            onSubmit = { reason ->
                seat.userId?.let { viewModel.reportUser(it, reason) }
                reportSeat = null
            }
        )
    }
    // The snapshot may still be null here, in which case the dialog omits the remaining-count
    // hints.
    if (showGreet) {
        GreetDialog(
            snapshot = snapshot,
            isSubmitting = viewModel.isGreeting,
            onDismiss = { showGreet = false },
            onSend = {
                viewModel.greet(it)
                showGreet = false
            }
        )
    }
    // The invite needs a room id for the card, so the flag has no visible effect while roomId is
    // null.
    if (showInvite && roomId != null) {
        InviteFriendsDialog(friendViewModel, chatViewModel, roomId) { showInvite = false }
    }
    if (showRanking) {
        AlertDialog(
            onDismissRequest = { showRanking = false },
            title = Pieces.rankingTitle,
            text = {
                when {
                    viewModel.isLoadingRanking -> CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    viewModel.ranking.isEmpty() -> Text("还没有人上榜，入座自习就能上榜", fontSize = 13.sp)
                    else -> LazyColumn(modifier = Modifier.heightIn(max = 360.dp)) {
                        // The rank shown is the list position plus one, so the order comes
                        // entirely from the view model's ranking list.
                        items(viewModel.ranking.size) { index ->
                            val item = viewModel.ranking[index]
                            Row(Modifier.padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("${index + 1}", modifier = Modifier.width(24.dp), fontWeight = FontWeight.Bold)
                                FriendAvatar(item.nickname ?: "同学", item.avatarUrl, 28)
                                Spacer(Modifier.width(8.dp))
                                Text(item.nickname ?: "同学", modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text("${item.score} 积分 · ${item.learnedMinutes} 分钟", fontSize = 12.sp)
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showRanking = false }, content = Pieces.closeRankingLabel) }
        )
    }
    // Ambient sound can be switched on only while seated. The toggle starts or stops playback
    // immediately, and the disposal effect above stops it when the screen is left.
    if (showSound) {
        AmbientSoundDialog(
            enabled = ambientOn,
            canEnable = mySeatNo != null,
            helperText = "入座自习时循环播放，离开自习室自动停止",
            disabledHint = "入座后才能开启背景音",
            onToggle = { on ->
                ambientOn = on
                if (on) AmbientSound.play(context) else AmbientSound.stop()
            },
            onDismiss = { showSound = false }
        )
    }
}

/** 当前目标是否已完成：时长目标看剩余时间，积分目标看本目标内获得的积分；正向计时没有终点。 */
private fun isGoalDone(s: StudyRoomSnapshot): Boolean = when (s.myGoalType) {
    "DURATION" -> s.studyRemainingSeconds?.let { it <= 0 } == true
    "POINTS" -> (s.myTargetPoints ?: 0) > 0 && s.myEarnedPoints - s.myGoalStartEarnedPoints >= (s.myTargetPoints ?: 0)
    else -> false
}

/** 现在离开会扣的积分：正向计时未满 10 分钟扣回全部，未完成的计划扣 20%。 */
private fun leavePenalty(s: StudyRoomSnapshot): Int = when {
    // No penalty applies when the user is not seated or the current goal is already done.
    s.mySeatNo == null || isGoalDone(s) -> 0
    // Open-ended timing forfeits all earned points if fewer than OPEN_SAFE_MINUTES have been
    // studied, and nothing after that. Any other unfinished goal loses LEAVE_PENALTY_PERCENT,
    // using integer division: 47 points gives 47 * 20 / 100 = 9.
    s.myGoalType == "OPEN" -> if (s.learnedMinutes < OPEN_SAFE_MINUTES) s.myEarnedPoints else 0
    else -> s.myEarnedPoints * LEAVE_PENALTY_PERCENT / 100
}

/** 我的自习状态：目标、已学时长、本次积分和下次结算。 */
@Composable
private fun MyStudyCard(snapshot: StudyRoomSnapshot, onGreet: () -> Unit, onScorePlaced: (Offset) -> Unit) {
    // Unseated users see only a hint, and the early return skips the status column.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
    ) {
        if (snapshot.mySeatNo == null) {
            Text(
                "点一个空座位入座，和大家一起自习吧",
                modifier = Modifier.padding(14.dp),
                fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            return@Surface
        }
        Column(Modifier.padding(14.dp)) {
            // Goal wording depends on the goal type. Missing or unknown types are worded as a
            // duration goal, just as the dialogs default to DURATION.
            val goal = when (snapshot.myGoalType) {
                "POINTS" -> "计划 ${snapshot.myTargetPoints ?: 0} 积分"
                "OPEN" -> "正向计时"
                else -> "计划 ${snapshot.myDurationMinutes ?: 0} 分钟"
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("${snapshot.mySeatNo} 号座位 · $goal", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // Remaining time rounds up to whole minutes: 61 seconds shows 2 minutes and 60
                    // shows 1. The part is omitted when studyRemainingSeconds is null.
                    Text(
                        "已学 ${snapshot.learnedMinutes} 分钟" +
                            (snapshot.studyRemainingSeconds?.let { " · 还剩 ${(it + 59) / 60} 分钟" } ?: ""),
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    "本次 +${snapshot.myEarnedPoints}",
                    modifier = Modifier.onGloballyPositioned {
                        // Reports the score text's centre in root coordinates on every layout
                        // pass, and the points burst uses it as its target.
                        onScorePlaced(it.positionInRoot() + Offset(it.size.width / 2f, it.size.height / 2f))
                    },
                    color = Color(0xFFE8A200),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The slot countdown is preferred, with nextSettleSeconds as the fallback, and 125
                // seconds formats as 2:05. A missing score or headcount prints as 0, and with no
                // countdown at all the line is empty.
                val remain = snapshot.slotRemainingSeconds ?: snapshot.nextSettleSeconds
                Text(
                    remain?.let { "%d:%02d 后结算 +%d（%d 人在线）".format(it / 60, it % 60, snapshot.slotScore ?: 0, snapshot.slotHeadcount ?: 0) } ?: "",
                    modifier = Modifier.weight(1f),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                TextButton(onClick = onGreet) {
                    // The button wording switches once the snapshot reports that the user has
                    // greeted.
                    Text(if (snapshot.myGreeted) "再打个招呼" else "打招呼", fontSize = 12.sp)
                }
            }
        }
    }
}

/** 一个座位：头像、昵称、好友对角标和招呼气泡；空位显示“空位”。 */
@Composable
private fun SeatCell(
    seatNo: Int,
    seat: StudyRoomSeat?,
    isMine: Boolean,
    badges: List<FriendBadge>,
    bubble: String?,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // A fixed-height slot above every seat keeps the cells aligned whether or not a bubble is
        // shown. Bubble text is limited to one line.
        Box(Modifier.height(22.dp), contentAlignment = Alignment.Center) {
            if (bubble != null) {
                Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(bubble, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 10.sp, maxLines = 1)
                }
            }
        }
        // The user's own seat gets a primary-coloured border with the same corner radius as the
        // surface.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .then(if (isMine) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(14.dp)) else Modifier),
            shape = RoundedCornerShape(14.dp),
            color = if (seat == null) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            else MaterialTheme.colorScheme.surface
        ) {
            Column(
                modifier = Modifier.padding(vertical = 10.dp, horizontal = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("$seatNo 号", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(4.dp))
                if (seat == null) {
                    Box(
                        Modifier.size(36.dp).border(1.dp, MaterialTheme.colorScheme.outlineVariant, CircleShape),
                        contentAlignment = Alignment.Center
                    ) { Text("+", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                    Spacer(Modifier.height(4.dp))
                    Text("空位", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    Box {
                        FriendAvatar(seat.nickname ?: "同学", seat.avatarUrl, 36)
                        // Badges overlay the avatar's top-right corner in index order and are
                        // drawn only for occupied seats.
                        Row(Modifier.align(Alignment.TopEnd)) {
                            badges.forEach { b ->
                                Box(
                                    Modifier.size(13.dp).background(b.color, CircleShape),
                                    contentAlignment = Alignment.Center
                                ) { Text("${b.index}", color = Color.White, fontSize = 8.sp) }
                            }
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        (seat.nickname ?: "同学") + if (isMine) "（我）" else "",
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text("${seat.learnedMinutes} 分钟", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/** 入座时关联的待办，可在房内直接完成。 */
@Composable
private fun LinkedTodos(todos: List<Todo>, onCompleteTodo: (Todo) -> Unit) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 12.dp)) {
        Text("关联待办", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        todos.forEach { todo ->
            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(todo.title, modifier = Modifier.weight(1f), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (todo.isCompleted) {
                    Text("已完成", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                } else {
                    TextButton(onClick = { onCompleteTodo(todo) }) { Text("完成", fontSize = 12.sp) }
                }
            }
        }
    }
}

/** 打招呼：预设或自定义，最多 10 个字。 */
@Composable
private fun GreetDialog(snapshot: StudyRoomSnapshot?, isSubmitting: Boolean, onDismiss: () -> Unit, onSend: (String) -> Unit) {
    // Text is sanitized on every edit and again on send, so presets and typed text go through the
    // same rules. The counter uses greetingCodePointCount rather than String length.
    var text by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("和大家打个招呼") },
        text = {
            Column {
                // Each remaining-count hint is shown only when the snapshot supplies it. With
                // neither, the hint row and its spacer are skipped.
                val left = listOfNotNull(
                    snapshot?.myGreetRemaining?.let { "本次入座还可打 $it 次" },
                    snapshot?.myDailyGreetRemaining?.let { "今天还可打 $it 次" }
                )
                if (left.isNotEmpty()) {
                    Text(left.joinToString(" · "), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(6.dp))
                }
                // Presets are laid out three per row, and a chip is selected exactly when the
                // field text equals that preset.
                GREETING_PRESETS.chunked(3).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { preset ->
                            FilterChip(
                                selected = text == preset,
                                onClick = { text = preset },
                                label = { Text(preset, fontSize = 11.sp) }
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = sanitizeGreetingContent(it) },
                    placeholder = { Text("自定义招呼（最多 $GREETING_MAX_LENGTH 字）") },
                    singleLine = true,
                    supportingText = { Text("${greetingCodePointCount(text)}/$GREETING_MAX_LENGTH") }
                )
            }
        },
        confirmButton = {
            Button(onClick = { onSend(sanitizeGreetingContent(text)) }, enabled = text.isNotBlank() && !isSubmitting) {
                Text("发送")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** 邀请好友：给好友发一张自习室邀请卡片。 */
@Composable
private fun InviteFriendsDialog(
    friendViewModel: FriendViewModel,
    chatViewModel: ChatViewModel,
    roomId: Long,
    onDismiss: () -> Unit
) {
    // invited is local to this dialog, so its sent markers reset every time the dialog is
    // reopened.
    val context = LocalContext.current
    val invited = remember { mutableStateMapOf<Long, Boolean>() }
    // Friends are reloaded when the dialog opens, so the list reflects changes made since the
    // screen started.
    LaunchedEffect(Unit) { friendViewModel.loadFriends() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = Pieces.inviteDialogTitle,
        text = {
            val friends = friendViewModel.friends
            if (friends.isEmpty()) {
                Text("还没有好友，先去加几个同学吧", fontSize = 13.sp)
            } else {
                LazyColumn(modifier = Modifier.heightIn(max = 320.dp)) {
                    items(friends.size) { index ->
                        val friend = friends[index]
                        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            FriendAvatar(friend.displayName, friend.avatarUrl, 30)
                            Spacer(Modifier.width(8.dp))
                            Text(friend.displayName, modifier = Modifier.weight(1f), fontSize = 13.sp)
                            val sent = invited[friend.userId] == true
                            // A friend is marked invited only when the callback reports success.
                            // The toast shows the callback's message either way, and a failed
                            // invite leaves the button enabled.
                            TextButton(
                                enabled = !sent,
                                onClick = {
                                    chatViewModel.inviteFriend(friend.userId, roomId) { ok, message ->
                                        if (ok) invited[friend.userId] = true
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    }
                                }
                            ) { Text(if (sent) "已邀请" else "邀请") }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = Pieces.closeInviteLabel) }
    )
}

/*
 * Builds the study-room lobby in Compose, along with the room-style palette that room cards and
 * room screens share. StudyRoomLobbyScreen reads the room list, the user's own room, upcoming
 * exams and the loading and error flags from StudyRoomViewModel. It sends refresh, create and
 * enter requests back to that view model, and it detects a successful entry when activeRoomId
 * becomes non-null, which triggers onEntered. Two pieces of local state drive the dialogs:
 * showCreate opens CreateStudyRoomDialog, and passwordRoom, a state holder handed to the card
 * actions, opens the password prompt whenever it holds a room. studyRoomStyleOf turns a room's
 * style key into its gradient and falls back to the first style.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.data.model.StudyRoom
import com.bellerio.test.viewmodel.StudyRoomViewModel

/** 房间风格；会员专属的风格非会员点选时去开通会员。第一个是默认的“暖木”。 */
internal val STUDY_ROOM_STYLES = listOf(
    StudyRoomStyle("WOOD", "暖木", Color(0xFFB8875A), Color(0xFFE3C49A)),
    StudyRoomStyle("MINT", "薄荷", Color(0xFF3FB68B), Color(0xFFA6E3C8)),
    StudyRoomStyle("SAKURA", "樱花", Color(0xFFE57FA0), Color(0xFFF8C8D6)),
    StudyRoomStyle("NEON", "霓虹夜", Color(0xFF5B2A86), Color(0xFFE0408A), vipOnly = true),
    StudyRoomStyle("CLOUD", "云端", Color(0xFF5C9CE6), Color(0xFFC9E2FA), vipOnly = true),
    StudyRoomStyle("NIGHT", "星夜", Color(0xFF1F2A4D), Color(0xFF4B5B8C), vipOnly = true),
    StudyRoomStyle("BAMBOO", "墨竹", Color(0xFF35573F), Color(0xFF8FB39A), vipOnly = true)
)

/**
 * Seat counts offered by the create dialog. The dialog's default of 5 is in this list, so one chip
 * is highlighted from the start.
 */
private val ROOM_CAPACITIES = listOf(3, 5, 8, 12)

/** 风格 key 对应的配色，找不到时用暖木。 */
internal fun studyRoomStyleOf(key: String?): StudyRoomStyle =
    STUDY_ROOM_STYLES.firstOrNull { it.key == key } ?: STUDY_ROOM_STYLES.first()

/**
 * 自习室大厅：我的房间、近期考试、房间列表（官方在前）、创建房间和密码进房。
 * 进房成功后 activeRoomId 变为非空，由调用方切到房内页。
 */
@Composable
fun StudyRoomLobbyScreen(
    viewModel: StudyRoomViewModel,
    isVip: Boolean,
    isLoggedIn: Boolean,
    onBack: () -> Unit,
    onEntered: () -> Unit,
    onNavigateToAuth: () -> Unit,
    onNavigateToVip: () -> Unit
) {
    val context = LocalContext.current
    // Kept as a MutableState object, not a delegated var, because the holder itself is passed to
    // StudyRoomItemContent and EnterRoomAction. Any non-null value shows the password dialog at
    // the end of this function.
    val passwordRoom = remember { mutableStateOf<StudyRoom?>(null) }
    var showCreate by remember { mutableStateOf(false) }

    // Keyed on isLoggedIn, so the lobby loads on first composition when the user is already logged
    // in, and again as soon as a login flips the flag to true. Logging out does not trigger a
    // refresh.
    LaunchedEffect(isLoggedIn) { if (isLoggedIn) viewModel.refreshLobby() }
    // Relaunches only when activeRoomId changes, so onEntered fires once per newly entered room
    // rather than on every recomposition. A change back to null does nothing here.
    LaunchedEffect(viewModel.activeRoomId) { if (viewModel.activeRoomId != null) onEntered() }
    // Keyed on both messages, so each new error or notice produces one toast. When both are set
    // the error is shown, and then the view model is asked to clear the message.
    LaunchedEffect(viewModel.actionError, viewModel.actionNotice) {
        (viewModel.actionError ?: viewModel.actionNotice)?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearActionMessage()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("自习室", modifier = Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // The create entry is hidden once myRoom is non-null, and it is never shown to
            // logged-out users.
            if (isLoggedIn && viewModel.myRoom == null) {
                TextButton(onClick = { showCreate = true }) { Text("+ 创建自习室") }
            }
        }

        if (!isLoggedIn) {
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Text("登录后就能和同学一起自习", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                Spacer(Modifier.height(12.dp))
                Button(onClick = onNavigateToAuth) { Text("去登录") }
            }
            // Returns from the Column lambda so the room list below is not composed at all for a
            // logged-out user. The dialogs after the Column still check their own flags.
            return@Column
        }

        // 官方房间排在前面，其余保持服务端顺序
        val rooms = viewModel.rooms.sortedWith(OfficialFirstComparator())
        // sortedWith is a stable sort, so rooms that OfficialFirstComparator ranks equal keep the
        // order the view model supplied. itemContent is invoked with the item scope and an index,
        // and the same sorted list backs both it and the key lambda, so index i means the same
        // room in both.
        val itemContent = StudyRoomItemContent(rooms, viewModel, passwordRoom)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The user's own room is drawn with the same card as the list. It is entered through
            // EnterRoomAction with the shared passwordRoom state, exactly like list entries.
            viewModel.myRoom?.let { mine ->
                item {
                    LobbySectionTitle("我的自习室")
                    StudyRoomCard(mine, EnterRoomAction(mine, viewModel, passwordRoom))
                }
            }
            // Exams with isUrgent get the error container colour, and the date line is omitted
            // when examDate is null. The row scrolls horizontally, so any number of exams fits
            // inside one lazy item.
            if (viewModel.upcomingExams.isNotEmpty()) {
                item {
                    LobbySectionTitle("考试倒计时")
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        viewModel.upcomingExams.forEach { exam ->
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = if (exam.isUrgent) MaterialTheme.colorScheme.errorContainer
                                else MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                                    Text(exam.name, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                                    Text("还有 ${exam.daysLeft} 天", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                                    exam.examDate?.let { Text(it, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant) }
                                }
                            }
                        }
                    }
                }
            }
            item { LobbySectionTitle("全部自习室") }
            // The placeholder appears only when the sorted list is empty. It picks, in order: a
            // spinner while loading, a retry button carrying lobbyError, and otherwise the
            // empty-state hint. A load error that arrives while rooms are already listed therefore
            // shows nothing here.
            if (rooms.isEmpty()) {
                item {
                    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
                        when {
                            viewModel.isLoadingLobby -> CircularProgressIndicator(modifier = Modifier.size(28.dp))
                            viewModel.lobbyError != null -> TextButton(onClick = { viewModel.refreshLobby() }) {
                                Text("${viewModel.lobbyError}，点击重试")
                            }
                            else -> Text("还没有自习室，创建一个吧", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
                        }
                    }
                }
            }
            // Keys must be unique in a LazyColumn, which throws on duplicates. A room with an id
            // uses that id. A room without one gets -index-1 (index 0 gives -1, index 3 gives -4),
            // which differs for each index and cannot equal a non-negative id.
            items(
                rooms.size,
                key = { rooms[it].id ?: -it.toLong() - 1 },
                itemContent = { itemContent(this, it) }
            )
        }
    }

    // Creating closes the dialog immediately after calling createRoom, without waiting for the
    // result. The outcome comes back through actionError or actionNotice and the toast effect
    // above.
    if (showCreate) {
        CreateStudyRoomDialog(
            isVip = isVip,
            isSubmitting = viewModel.isCreating,
            onDismiss = { showCreate = false },
            onNavigateToVip = {
                showCreate = false
                onNavigateToVip()
            },
            onCreate = { name, tagline, style, capacity, password, tags ->
                viewModel.createRoom(name, tagline, style, capacity, password, tags)
                showCreate = false
            }
        )
    }

    // The typed password is remembered per room, so opening the prompt for a different room starts
    // with an empty field. Confirm only calls enterRoom and does not clear passwordRoom. A room
    // without an id makes confirm do nothing.
    passwordRoom.value?.let { room ->
        var password by remember(room) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { passwordRoom.value = null },
            title = { Text("「${room.name ?: "自习室"}」需要密码") },
            text = {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(20) },
                    placeholder = { Text("输入房间密码") },
                    singleLine = true
                )
            },
            confirmButton = {
                Button(
                    onClick = { room.id?.let { viewModel.enterRoom(it, password) } },
                    enabled = password.isNotBlank() && !viewModel.isVerifyingPassword
                ) { Text(if (viewModel.isVerifyingPassword) "校验中…" else "确认进入") }
            },
            dismissButton = { TextButton(onClick = { passwordRoom.value = null }) { Text("取消") } }
        )
    }
}

@Composable
private fun LobbySectionTitle(text: String) {
    // Shared muted heading for lobby sections. The top padding separates a heading from whatever
    // precedes it inside the same lazy item.
    Text(
        text,
        modifier = Modifier.padding(top = 4.dp, bottom = 6.dp),
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** 大厅里的一张房间卡片：风格渐变底、名称、简介、标签与在线人数，点击进入。 */
@Composable
internal fun StudyRoomCard(room: StudyRoom, onEnter: () -> Unit) {
    // An unknown or null style key falls back to the first entry. For example, "MINT" picks the
    // second style, while null or an unrecognised key picks WOOD.
    val style = studyRoomStyleOf(room.style)
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onEnter),
        shape = RoundedCornerShape(16.dp),
        color = Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .background(Brush.horizontalGradient(listOf(style.start, style.end)))
                .padding(14.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    // weight with fill = false lets a long name shrink and end in an ellipsis
                    // while leaving room for the pill and the lock icon. Short names keep their
                    // natural width.
                    Text(
                        room.name ?: "自习室",
                        modifier = Modifier.weight(1f, fill = false),
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(6.dp))
                    // Official rooms show the fixed official label in place of their
                    // roomTypeLabel.
                    RoomPill(if (room.isOfficial) "官方" else room.roomTypeLabel)
                    if (room.hasPassword) {
                        Spacer(Modifier.width(4.dp))
                        Icon(Icons.Filled.Lock, contentDescription = "需要密码", tint = Color.White, modifier = Modifier.size(14.dp))
                    }
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "${room.onlineCount}/${room.capacity} 人",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Blank taglines are treated like missing ones, so no empty line or extra spacer
            // appears.
            room.tagline?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = Color(0xE6FFFFFF), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                RoomPill(room.styleLabel)
                room.tags.forEach { RoomPill("#$it") }
                Spacer(Modifier.weight(1f))
                // The card stays clickable when the room is full. Only the label changes, from the
                // enter text to the full/spectate text.
                Text(
                    if (room.hasFreeSeat) "进入" else "已满 · 旁观",
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun RoomPill(text: String) {
    // RoundedCornerShape(50) means 50 percent corners, which produces a capsule. The translucent
    // white fill sits on top of whichever style gradient the card uses.
    Surface(shape = RoundedCornerShape(50), color = Color(0x33FFFFFF)) {
        Text(
            text,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
            color = Color.White,
            fontSize = 10.sp
        )
    }
}

/** 创建自习室：名称、简介、风格（会员风格）、人数、可选密码和最多 3 个标签。 */
@Composable
private fun CreateStudyRoomDialog(
    isVip: Boolean,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onNavigateToVip: () -> Unit,
    onCreate: (name: String, tagline: String, style: String, capacity: Int, password: String?, tags: List<String>) -> Unit
) {
    // Form state lives only while the dialog is composed. Closing it through showCreate discards
    // every field, so reopening starts again with the first style and 5 seats.
    var name by remember { mutableStateOf("") }
    var tagline by remember { mutableStateOf("") }
    var style by remember { mutableStateOf(STUDY_ROOM_STYLES.first().key) }
    var capacity by remember { mutableIntStateOf(5) }
    var password by remember { mutableStateOf("") }
    var tags by remember { mutableStateOf("") }

    // Outside taps and back presses are ignored while a creation request is in flight, just as the
    // cancel button is disabled.
    AlertDialog(
        onDismissRequest = { if (!isSubmitting) onDismiss() },
        title = { Text("创建自习室", fontWeight = FontWeight.Bold) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                // take(12) cuts typed or pasted text to 12 UTF-16 characters, so anything past the
                // limit is dropped rather than rejected.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(12) },
                    placeholder = { Text("自习室名称（最多 12 字）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = tagline,
                    onValueChange = { tagline = it.take(30) },
                    placeholder = { Text("一句话介绍（选填）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Text("风格", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // When a non-member clicks a members-only style, the selection stays unchanged
                    // and onNavigateToVip is called. The lobby handles that by closing this dialog
                    // and opening the membership flow.
                    STUDY_ROOM_STYLES.forEach { s ->
                        val selected = s.key == style
                        Surface(
                            modifier = Modifier.clickable {
                                // 会员专属风格：非会员去开通
                                if (s.vipOnly && !isVip) onNavigateToVip() else style = s.key
                            },
                            shape = RoundedCornerShape(10.dp),
                            color = Color.Transparent
                        ) {
                            Text(
                                if (s.vipOnly) "${s.label} · 会员" else s.label,
                                modifier = Modifier
                                    .background(Brush.horizontalGradient(listOf(s.start, s.end)))
                                    .padding(horizontal = 10.dp, vertical = 6.dp),
                                color = Color.White,
                                fontSize = 12.sp,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("座位数", fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Exactly one chip is highlighted: the one whose value equals capacity.
                    // Tapping any chip replaces the value.
                    ROOM_CAPACITIES.forEach { c ->
                        Surface(
                            modifier = Modifier.clickable { capacity = c },
                            shape = RoundedCornerShape(10.dp),
                            color = if (c == capacity) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                        ) {
                            Text(
                                "$c 座",
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                color = if (c == capacity) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it.take(20) },
                    placeholder = { Text("房间密码（选填）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(6.dp))
                // The tag field is capped at 40 characters and is split only at submit, on spaces,
                // ASCII commas and full-width commas. For example, "math exam" becomes ["math",
                // "exam"].
                OutlinedTextField(
                    value = tags,
                    onValueChange = { tags = it.take(40) },
                    placeholder = { Text("标签，用空格分隔（最多 3 个）") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        },
        confirmButton = {
            Button(
                onClick = { onCreate(name, tagline, style, capacity, password, tags.split(' ', '，', ',')) },
                enabled = name.isNotBlank() && !isSubmitting
            ) { Text(if (isSubmitting) "创建中…" else "创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !isSubmitting) { Text("取消") } }
    )
}

/*
 * Renders the team study-challenge screen and the banner that leads to it, driven by state read
 * from TeamViewModel. TeamScreen asks the view model to refresh once on entry when a user is
 * present, then picks one of four states in order: no user (a prompt), no team data yet (a
 * spinner), joined (team card, member ranking, global board, leave button) or not joined
 * (create/join forms plus the global board). User actions go back to the view model through
 * create, join and leave. Errors reported through actionError are shown as a toast and then
 * cleared. formatTeamDuration turns second counts into the minute/hour labels that every board
 * shares.
 */
package com.bellerio.test.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.MyTeamDto
import com.bellerio.test.network.TeamMemberDto
import com.bellerio.test.network.TeamRankRowDto
import com.bellerio.test.viewmodel.TeamViewModel
import java.util.Locale

/**
 * Shared accent colour; it is internal rather than private, so other files in the module can use
 * it too, while the three rank medal colours below stay file-private.
 */
internal val TEAM_PURPLE = Color(0xFF6C5CE7)
/**
 * Gold marks the first member in MemberRanking and rank 1 in GlobalBoard; silver and bronze are
 * used only by GlobalBoard for ranks 2 and 3.
 */
private val RANK_GOLD = Color(0xFFE8C24A)
private val RANK_SILVER = Color(0xFFB8C4CE)
private val RANK_BRONZE = Color(0xFFCD9875)

/**
 * Formats a duration in three bands: under a minute, whole minutes (rounded down), or hours with
 * at most one decimal. Examples: 45 gives "0 分钟", 3599 gives "59 分钟", 5400 gives "1.5 小时" and 7200
 * gives "2 小时".
 */
fun formatTeamDuration(seconds: Long): String {
    // Negative input is clamped to zero, so it lands in the under-a-minute band instead of
    // printing a negative number.
    val s = seconds.coerceAtLeast(0)
    // Below 60 seconds the label reads as zero minutes; seconds are never shown.
    if (s < 60) return "0 分钟"
    if (s < 3600) return "${s / 60} 分钟"
    val h = s / 3600.0
    // Locale.US forces a dot as the decimal separator, which the ".0" check on the next line
    // relies on; a comma locale would produce "2,0" and keep the suffix.
    val str = String.format(Locale.US, "%.1f", h)
    // Rounding happens before the check, so 7190 s (1.997 h) formats as "2.0" and is trimmed to "2
    // 小时".
    return (if (str.endsWith(".0")) str.dropLast(2) else str) + " 小时"
}

/**
 * Entry point of the team screen; hasUser gates both the initial refresh and everything below the
 * top bar.
 */
@Composable
fun TeamScreen(
    viewModel: TeamViewModel,
    hasUser: Boolean,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    // Form text lives here rather than in the view model, so it is reset whenever this screen
    // leaves composition.
    var teamName by remember { mutableStateOf("") }
    var inviteCode by remember { mutableStateOf("") }
    var showLeaveDialog by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition; if hasUser later changes, this
    // effect does not run again.
    LaunchedEffect(Unit) {
        if (hasUser) viewModel.refresh()
    }
    // Keyed on the error value: each change to a new non-null message relaunches the effect, shows
    // one toast and then calls clearError. A repeat of an identical message without a change in
    // between does not change the key and shows no new toast.
    LaunchedEffect(viewModel.actionError) {
        viewModel.actionError?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            viewModel.clearError()
        }
    }

    // statusBarsPadding keeps the top bar clear of the system status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBack) { Text("<", fontWeight = FontWeight.Bold) }
            Column {
                Text("组队自习挑战", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(
                    "3~5 人小队 · 每周 PK 专注时长",
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Without a user, only the prompt is drawn and return@Column skips the rest of the column;
        // the leave dialog below sits outside the column and is not affected.
        if (!hasUser) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    "登录后即可加入小队，和同学一起 PK 专注",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            return@Column
        }

        // A null myTeam is treated as still loading, so a spinner is shown until the view model
        // supplies data.
        val team = viewModel.myTeam
        if (team == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(28.dp))
            }
            return@Column
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
        ) {
            // joined decides between the team view and the create/join forms; both branches end
            // with the global leaderboard.
            if (team.joined) {
                TeamCard(team) {
                    // The clipboard service is looked up with a safe cast; a null team or invite
                    // code copies an empty string.
                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    cm?.setPrimaryClip(ClipData.newPlainText("invite", team.team?.inviteCode ?: ""))
                    Toast.makeText(context, "邀请码已复制，快发给同学吧", Toast.LENGTH_SHORT).show()
                }
                Spacer(Modifier.height(14.dp))
                MemberRanking(team.members)
                Spacer(Modifier.height(14.dp))
                GlobalBoard(viewModel.leaderboard)
                Spacer(Modifier.height(14.dp))
                // Leaving only opens the confirmation dialog; viewModel.leave is called from the
                // dialog's confirm button.
                OutlinedButton(
                    onClick = { showLeaveDialog = true },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("退出小队", fontSize = 13.sp) }
            } else {
                // Input limits are enforced here in the change callbacks: names are cut to 12
                // characters, and codes are upper-cased with Locale.ROOT (avoiding locale-specific
                // case rules) and cut to 6, so typing "ab12cd9" stores "AB12CD".
                JoinForms(
                    teamName = teamName,
                    onTeamNameChange = { teamName = it.take(12) },
                    inviteCode = inviteCode,
                    onInviteCodeChange = { inviteCode = it.uppercase(Locale.ROOT).take(6) },
                    isSubmitting = viewModel.isSubmitting,
                    onCreate = { viewModel.create(teamName) },
                    onJoin = { viewModel.join(inviteCode) }
                )
                Spacer(Modifier.height(14.dp))
                GlobalBoard(viewModel.leaderboard)
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Drawn outside the main column so it overlays the screen; confirming first hides the dialog
    // and then asks the view model to leave.
    if (showLeaveDialog) {
        AlertDialog(onDismissRequest = { showLeaveDialog = false }, confirmButton = {
            TextButton(onClick = {
                showLeaveDialog = false
                viewModel.leave()
            }) { Text("确定") }
        }, dismissButton = {
            TextButton(onClick = { showLeaveDialog = false }) { Text("取消") }
        }, title = { Text("确认退出小队") },
        text = { Text("退出后本周累计时长归零。建议在周一凌晨结算前退出，保留已获得的本周成绩。") })
    }
}

/**
 * Gradient header card for a joined team, with name, member count, a tap-to-copy invite code and
 * three weekly stats. Missing team fields fall back to placeholder text.
 */
@Composable
private fun TeamCard(dto: MyTeamDto, onCopyCode: () -> Unit) {
    // The transparent Surface only supplies the rounded shape; the gradient is drawn by the inner
    // Column with the same corner radius.
    Surface(
        shape = RoundedCornerShape(18.dp),
        color = Color.Transparent
    ) {
        Column(
            modifier = Modifier
                .background(
                    Brush.horizontalGradient(listOf(Color(0xFF5B4BD5), Color(0xFF8A7BF0))),
                    RoundedCornerShape(18.dp)
                )
                .padding(16.dp)
        ) {
            val team = dto.team
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = team?.name ?: "我的小队",
                    fontSize = 18.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.width(8.dp))
                // RoundedCornerShape(50) is a 50 percent corner, which gives a pill-shaped badge.
                Surface(shape = RoundedCornerShape(50), color = Color(0x33FFFFFF)) {
                    // The member count falls back to 0, and the capacity shown is a fixed 5.
                    Text(
                        text = "${team?.memberCount ?: 0}/5 人",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        color = Color.White,
                        fontSize = 10.sp
                    )
                }
                // The weighted spacer takes the free width, pushing the invite code to the right
                // edge.
                Spacer(Modifier.weight(1f))
                // The whole row, text and copy icon together, is the tap target for onCopyCode.
                Row(Modifier.clickable(onClick = onCopyCode), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "邀请码 ${team?.inviteCode ?: "-"}",
                        color = Color(0xFFE8E4FF),
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.width(4.dp))
                    Icon(
                        Icons.Filled.ContentCopy,
                        contentDescription = "复制邀请码",
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFFE8E4FF)
                    )
                }
            }
            Spacer(Modifier.height(12.dp))
            // Three equally weighted columns split the width into thirds for score, rank and team
            // count.
            Row(verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("本周小队总分", fontSize = 11.sp, color = Color(0xCCFFFFFF))
                    Text(
                        formatTeamDuration(dto.totalSeconds),
                        fontSize = 22.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("全服排名", fontSize = 11.sp, color = Color(0xCCFFFFFF))
                    // Only a positive rank is printed as a place; 0 or negative shows the
                    // not-ranked label.
                    Text(
                        text = if (dto.rank > 0) "第 ${dto.rank} 名" else "未上榜",
                        fontSize = 22.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("全服队伍", fontSize = 11.sp, color = Color(0xCCFFFFFF))
                    Text(
                        text = "${dto.totalTeams} 支",
                        fontSize = 22.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}

/**
 * Lists team members in the order given; the position number comes from list index, not from any
 * field, so any sorting must happen before this call.
 */
@Composable
private fun MemberRanking(list: List<TeamMemberDto>) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(Modifier.padding(14.dp)) {
            Text("本周成员榜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            list.forEachIndexed { idx, m ->
                Row(
                    modifier = Modifier.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Index 0 is coloured gold because it is first in the list, not because of its
                    // seconds value.
                    Text(
                        "${idx + 1}",
                        modifier = Modifier.width(22.dp),
                        color = if (idx == 0) RANK_GOLD else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Avatar circle showing the first character of the nickname, or "?" when it is
                    // null; the current user's circle and letter use the accent colour.
                    Box(
                        modifier = Modifier
                            .size(28.dp)
                            .background(
                                if (m.isMe) TEAM_PURPLE.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            (m.nickname ?: "?").take(1),
                            color = if (m.isMe) TEAM_PURPLE else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // A null nickname falls back to a generic label, and the current user gets an
                    // extra suffix plus a heavier weight.
                    Text(
                        (m.nickname ?: "同学") + if (m.isMe) "（我）" else "",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = if (m.isMe) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // Owners get a small label before the duration, followed by extra spacing.
                    if (m.isOwner) {
                        Text("队长", fontSize = 10.sp, color = TEAM_PURPLE)
                        Spacer(Modifier.width(6.dp))
                    }
                    // A member with zero seconds is dimmed and, through formatTeamDuration, shows
                    // "0 分钟".
                    Text(
                        formatTeamDuration(m.weekSeconds),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = if (m.weekSeconds > 0) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}

/**
 * Server-wide weekly team board; rows are drawn in list order, and each row shows its own rank
 * field.
 */
@Composable
private fun GlobalBoard(list: List<TeamRankRowDto>) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(Modifier.padding(14.dp)) {
            Text("全服小队周榜", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("每周结算，前三名小队全员获金币奖励", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // The empty message is shown in place of rows, because forEach below draws nothing for
            // an empty list.
            if (list.isEmpty()) {
                Text(
                    "本周还没有小队上榜，快组队开始专注吧",
                    modifier = Modifier.padding(vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
            list.forEach { row ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            if (row.isMine) TEAM_PURPLE.copy(alpha = 0.08f) else Color.Transparent,
                            RoundedCornerShape(10.dp)
                        )
                        .padding(horizontal = 6.dp, vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only ranks 1, 2 and 3 get medal colours; every other value, including 0,
                    // uses the muted colour.
                    Text(
                        "${row.rank}",
                        modifier = Modifier.width(24.dp),
                        color = when (row.rank) {
                            1 -> RANK_GOLD
                            2 -> RANK_SILVER
                            3 -> RANK_BRONZE
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        },
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // A null name falls back to a generic team label, and the user's own team is
                    // tagged and highlighted by a faint tinted row background.
                    Text(
                        (row.name ?: "小队") + if (row.isMine) "（我的）" else "",
                        modifier = Modifier.weight(1f),
                        fontSize = 13.sp,
                        fontWeight = if (row.isMine) FontWeight.SemiBold else FontWeight.Normal
                    )
                    // The member count is printed as supplied, with no limit check.
                    Text("${row.memberCount} 人", fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(8.dp))
                    Text(
                        formatTeamDuration(row.totalSeconds),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}

/**
 * Stateless form pair: all text and the submitting flag come from the caller, and edits are
 * reported through callbacks. One isSubmitting flag disables both buttons while either request
 * runs.
 */
@Composable
private fun JoinForms(
    teamName: String,
    onTeamNameChange: (String) -> Unit,
    inviteCode: String,
    onInviteCodeChange: (String) -> Unit,
    isSubmitting: Boolean,
    onCreate: () -> Unit,
    onJoin: () -> Unit
) {
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(Modifier.padding(16.dp)) {
            Text("创建小队", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("起个响亮的名字，邀请同学一起冲刺", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // The 2-to-12 range in the placeholder is only a hint; the 12 cap is applied by the
            // caller's change callback.
            OutlinedTextField(
                value = teamName,
                onValueChange = onTeamNameChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("输入小队名称（2~12字）") },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(8.dp))
            // Enabled only when the trimmed name has at least 2 characters, so "  a " (trimmed to
            // "a") keeps it disabled; the untrimmed text is what onCreate sends.
            Button(
                onClick = onCreate,
                modifier = Modifier.fillMaxWidth(),
                enabled = teamName.trim().length >= 2 && !isSubmitting,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = TEAM_PURPLE)
            ) { Text(if (isSubmitting) "处理中…" else "创建小队") }

            Spacer(Modifier.height(16.dp))
            Text("加入小队", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text("输入同学分享的 6 位邀请码", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(8.dp))
            // KeyboardCapitalization.Characters only asks the keyboard for capitals; upper-casing
            // is actually enforced by the caller's change callback.
            OutlinedTextField(
                value = inviteCode,
                onValueChange = onInviteCodeChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("例如 AB12CD") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(Modifier.height(8.dp))
            // The join button accepts 4 or more trimmed characters, even though the prompt asks
            // for 6 and input is capped at 6.
            OutlinedButton(
                onClick = onJoin,
                modifier = Modifier.fillMaxWidth(),
                enabled = inviteCode.trim().length >= 4 && !isSubmitting,
                shape = RoundedCornerShape(12.dp)
            ) { Text("加入小队", fontWeight = FontWeight.SemiBold) }

            Spacer(Modifier.height(14.dp))
            // Static rules text; nothing in this file computes the weekly settlement or the coin
            // rewards it describes.
            Text(
                "玩法：3~5 人小队自动报名，每周一至周日按成员专注总时长参与全服 PK；每周一凌晨结算上周，前三名小队全员分别获得 300 / 200 / 100 金币。",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/** 点击进入小队榜的入口卡 */
@Composable
fun TeamEntryBanner(onClick: () -> Unit) {
    // The whole card is clickable; Material3 Surface clips its content to the rounded shape, so
    // the Row's solid background takes the 16 dp corners.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .background(Color(0xFF573FEB))
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Translucent white circle behind the group icon; the icon has no content description,
            // so accessibility services skip it.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(Color.White.copy(alpha = 0.18f), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Groups, contentDescription = null, tint = Color.White, modifier = Modifier.size(18.dp))
            }
            Spacer(Modifier.width(10.dp))
            // The weighted text column takes the remaining width, which pushes the pill label to
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text("组队自习挑战", color = Color.White, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                Text("3~5人小队每周PK | 冠军奖300金币", color = Color(0xCCFFFFFF), fontSize = 10.5.sp)
            }
            // White pill label drawn in the accent colour; it is part of the clickable card, not a
            // separate button.
            Box(
                modifier = Modifier
                    .background(Color.White, RoundedCornerShape(50))
                    .padding(horizontal = 10.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("组队", color = TEAM_PURPLE, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

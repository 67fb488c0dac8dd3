/*
 * Renders the focus challenge page from ChallengeViewModel state: a current-period card with pool
 * and head-count stats, per-day alive counts, a top-five list and the user's own status, followed
 * by a next-period card with a signup button. The screen calls refresh whenever userId changes and
 * shows any view-model message once as a toast, then clears it. The loading and error placeholders
 * appear only while no board is held, so the cards stay visible during a reload. Guests who press
 * join are sent to the auth screen. Signed-in users join with onRefreshCurrentUser as the
 * callback.
 */
package com.bellerio.test.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.ChallengePeriodDto
import com.bellerio.test.network.ChallengePersonalDto
import com.bellerio.test.viewmodel.ChallengeViewModel

/**
 * 专注挑战赛：本期看板（奖池、存活人数、每日情况、前五名）与我的状态，下一期报名。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChallengeScreen(
    challengeViewModel: ChallengeViewModel,
    userId: String?,
    onBack: () -> Unit,
    onNavigateToAuth: () -> Unit,
    onRefreshCurrentUser: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed on userId, so signing in or out runs refresh again with the new id, or with null for a
    // guest.
    LaunchedEffect(userId) { challengeViewModel.refresh(userId) }
    // Keyed on the message value. Clearing it after the toast sets the key back to null, so the
    // same text set again later still changes the key and toasts again.
    LaunchedEffect(challengeViewModel.message) {
        challengeViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            challengeViewModel.clearMessage()
        }
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("专注挑战赛") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val board = challengeViewModel.board
            val error = challengeViewModel.errorMessage
            // The when has no else branch. While a board exists, or when there is no board and
            // neither loading nor an error, nothing is drawn here. When both loading and an error
            // hold without a board, the spinner wins.
            when {
                board == null && challengeViewModel.isLoading -> Box(
                    Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) { CircularProgressIndicator(Modifier.size(28.dp)) }
                board == null && error != null -> Column(
                    Modifier.fillMaxWidth().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(error, fontSize = 13.sp, color = MaterialTheme.colorScheme.error)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { challengeViewModel.refresh(userId) }) { Text("重试") }
                }
            }
            // Drawn whenever a board exists, even during a reload. The me?.current value may be
            // null, which hides the status block inside the card.
            board?.let { CurrentPeriodCard(it, challengeViewModel.me?.current) }
            // The next-period card depends only on next being present, not on the board, so it can
            // show while the current period is still loading or has failed.
            challengeViewModel.next?.let { next ->
                NextPeriodCard(
                    period = next,
                    mine = challengeViewModel.me?.next,
                    signupOpen = challengeViewModel.signupOpen,
                    signupHint = challengeViewModel.signupHint,
                    isGuest = userId == null,
                    isJoining = challengeViewModel.isJoining,
                    onJoin = {
                        // 游客先去登录
                        if (userId == null) onNavigateToAuth() else challengeViewModel.join(onRefreshCurrentUser)
                    },
                )
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

@Composable
private fun CurrentPeriodCard(period: ChallengePeriodDto, mine: ChallengePersonalDto?) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("本期 · ${period.name}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // When phaseText is null, the raw status is shown instead. A missing start or end date
            // becomes an empty string, which leaves one side of the ~ blank.
            ChallengeLine("${period.phaseText ?: period.status} · ${period.startDate.orEmpty()} ~ ${period.endDate.orEmpty()}")
            ChallengeLine("每天专注 ${period.dailyMinutes} 分钟，漏一天即出局")
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
                ChallengeStat("奖池", "${period.poolTotal}", Modifier.weight(1f))
                ChallengeStat("参赛", "${period.participantCount}", Modifier.weight(1f))
                ChallengeStat("存活", "${period.aliveCount}", Modifier.weight(1f))
                ChallengeStat("出局", "${period.failedCount}", Modifier.weight(1f))
            }
            ChallengeLine("官方注入 ${period.officialInjection} · 报名积分 ${period.entrySum}")
            // The day strip is skipped when days is null or empty. Each day takes equal weight, so
            // seven days split the row width into sevenths.
            period.days?.takeIf { it.isNotEmpty() }?.let { days ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    days.forEach { day ->
                        Column(
                            Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant).padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // The label is the weekday, or else the last two characters of the
                            // date string. When both are missing, the label is empty.
                            Text(day.weekday ?: day.date.orEmpty().takeLast(2), fontSize = 11.sp)
                            Text(
                                day.aliveAfter?.let { "$it" } ?: "-",
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Failures show only when the count is positive, with a minus prefix,
                            // so 3 shows as "-3". A null or 0 count shows nothing.
                            day.failedCount?.takeIf { it > 0 }?.let {
                                Text("-$it", fontSize = 10.sp, color = MaterialTheme.colorScheme.error)
                            }
                        }
                    }
                }
            }
            period.top5?.takeIf { it.isNotEmpty() }?.let { top ->
                Text("专注榜 Top 5", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                top.forEach { row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("${row.rank}", modifier = Modifier.width(20.dp), fontWeight = FontWeight.Bold)
                        // Falls back to 用户 followed by the user id. The avatar circle shows the
                        // first character of this name, and take(1) gives an empty string if the
                        // nickname is empty.
                        val name = row.nickname ?: "用户${row.userId}"
                        // 头像：圆形底色上的首字
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                            contentAlignment = Alignment.Center,
                        ) { Text(name.take(1), fontSize = 12.sp, color = MaterialTheme.colorScheme.primary) }
                        Spacer(Modifier.width(8.dp))
                        Text(name, modifier = Modifier.weight(1f), fontSize = 13.sp)
                        Text("${row.focusMinutes} 分钟", fontSize = 12.sp)
                    }
                }
            }
            // The status block needs personal data for the current period; without it the card
            // ends after the ranking.
            if (mine != null) {
                Text("我的状态", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                ChallengeLine(personalLine(mine))
            }
        }
    }
}

@Composable
private fun NextPeriodCard(
    period: ChallengePeriodDto,
    mine: ChallengePersonalDto?,
    signupOpen: Boolean,
    signupHint: String?,
    isGuest: Boolean,
    isJoining: Boolean,
    onJoin: () -> Unit,
) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("下一期 · ${period.name}", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            ChallengeLine("${period.phaseText ?: period.status} · ${period.startDate.orEmpty()} ~ ${period.endDate.orEmpty()}")
            ChallengeLine("报名费 ${period.entryPoints} 积分 · 已有 ${period.participantCount} 人报名")
            // The personal line appears only once the user has joined. For this reason
            // personalLine's not-joined text is never shown on this card.
            if (mine != null && mine.joined) ChallengeLine(personalLine(mine))
            signupHint?.let { ChallengeLine(it) }
            Spacer(Modifier.height(4.dp))
            // A null mine counts as not joined.
            val joined = mine?.joined == true
            // Guests can always press the button, because onJoin routes them to login. Signed-in
            // users need signup open, not yet joined and no join in progress. For example,
            // signupOpen false disables the button even for someone who has not joined.
            Button(
                onClick = onJoin,
                enabled = isGuest || (signupOpen && !joined && !isJoining),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label checks are ordered guest, joined, joining, then price. A joined user
                // therefore sees 已报名 even while isJoining is true.
                Text(
                    when {
                        isGuest -> "登录后报名"
                        joined -> "已报名"
                        isJoining -> "报名中…"
                        else -> "报名下一期（${period.entryPoints} 积分）"
                    },
                )
            }
        }
    }
}

@Composable
private fun ChallengeStat(label: String, value: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text(label, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ChallengeLine(text: String) {
    Text(text, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/**
 * The checks run in order: not joined first, then status FAILED with its failed date, then
 * SIGNED_UP. Any other status value falls through to the ongoing text, which shows focus minutes
 * and the expected reward points.
 */
private fun personalLine(mine: ChallengePersonalDto): String = when {
    !mine.joined -> "未参加本期"
    mine.status == "FAILED" -> "已出局（${mine.failedDate.orEmpty()}）· 专注 ${mine.focusMinutes} 分钟"
    mine.status == "SIGNED_UP" -> "已报名，开赛后每天记得专注"
    else -> "坚持中 · 专注 ${mine.focusMinutes} 分钟 · 预计奖励 ${mine.rewardPoints} 积分"
}

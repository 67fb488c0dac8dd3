/*
 * Renders the activity centre as one of two views, chosen by ActivityViewModel.selected. While an
 * activity is selected, a detail page shows its requirements, prize pool, daily progress grid and
 * a join button. Otherwise a lazy list shows a challenge entry card, a rewarded-ad card, and then
 * the activities or a login, loading, error or empty hint. The view model owns all data and flags;
 * this file reads them during composition and calls refresh, join, closeDetail and clearMessage in
 * response to effect keys and taps. Guests (null userId) see a login prompt instead of activities,
 * and the ad and join buttons send them to auth.
 */
package com.bellerio.test.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.PlayCircle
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.ActivityDto
import com.bellerio.test.network.ActivityProgressDayDto
import com.bellerio.test.viewmodel.ActivityViewModel
import com.bellerio.test.viewmodel.AdViewModel

/**
 * Used for met progress days, the joined chip, the ongoing phase and the joined progress text.
 */
private val ActivityGreen = Color(0xFF2EAD6B)
/**
 * Used for the not-started phase chip, the trophy icon and ad messages.
 */
private val ActivityOrange = Color(0xFFF2994A)

/**
 * 活动中心：挑战赛入口、激励广告卡、活动列表；点开一个活动进入详情（要求、奖池、每日进度、报名）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivityScreen(
    activityViewModel: ActivityViewModel,
    adViewModel: AdViewModel,
    userId: String?,
    onBack: () -> Unit,
    onNavigateToChallenge: () -> Unit,
    onNavigateToAuth: () -> Unit,
    onRefreshCurrentUser: () -> Unit,
) {
    val context = LocalContext.current

    // Keyed on userId, so logging in or out reloads the activities. The ad config is loaded only
    // for a signed-in user.
    LaunchedEffect(userId) {
        activityViewModel.refresh(userId)
        if (userId != null) adViewModel.loadConfig()
    }
    // 报名结果提示
    LaunchedEffect(activityViewModel.message) {
        activityViewModel.message?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            // Clearing the message moves the effect's key to null, so the same text arriving later
            // changes the key again and shows a new toast.
            activityViewModel.clearMessage()
        }
    }

    val selected = activityViewModel.selected
    // The early return below skips composing the list while a detail is open. The two effects
    // above still stay active.
    if (selected != null) {
        // 详情页内返回先关闭详情
        BackHandler { activityViewModel.closeDetail() }
        // selected is read in this composition, so onJoin joins the activity being shown and
        // passes onRefreshCurrentUser on to join.
        ActivityDetail(
            activity = selected,
            loading = activityViewModel.detailLoading,
            error = activityViewModel.detailError,
            isGuest = userId == null,
            isJoining = activityViewModel.isJoining,
            onBack = { activityViewModel.closeDetail() },
            onJoin = { activityViewModel.join(selected.id, onRefreshCurrentUser) },
            onNavigateToAuth = onNavigateToAuth,
        )
        return
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("活动中心") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
        )
        val list = activityViewModel.activities
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The challenge and ad cards appear for guests too; only the entries below depend on
            // login and load state.
            item { ChallengeEntryCard(onNavigateToChallenge) }
            item {
                RewardAdCard(adViewModel) {
                    // Guests go to auth instead of playing an ad. If findActivity finds no
                    // Activity, the tap does nothing.
                    if (userId == null) {
                        onNavigateToAuth()
                    } else {
                        context.findActivity()?.let { adViewModel.watchAd(it, onRefreshCurrentUser) }
                    }
                }
            }
            when {
                // The branches are tried in order: guest, then a spinner only while the list is
                // empty and loading, then the error only while still empty, then the empty hint. A
                // non-empty list is shown even during a reload or after a later error.
                userId == null -> item {
                    ActivityHint("登录后即可查看并报名活动") {
                        Button(onClick = onNavigateToAuth) { Text("去登录") }
                    }
                }
                list.isEmpty() && activityViewModel.isLoading -> item {
                    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(28.dp))
                    }
                }
                list.isEmpty() && activityViewModel.errorMessage != null -> item {
                    ActivityHint(activityViewModel.errorMessage.orEmpty()) {
                        // Retry calls refresh with the same userId the first effect used.
                        OutlinedButton(onClick = { activityViewModel.refresh(userId) }) { Text("重试") }
                    }
                }
                list.isEmpty() -> item { ActivityHint("暂时没有进行中的活动") {} }
                else -> items(
                    count = list.size,
                    contentType = ActivityItemTypeAt(ActivityNullContentType, list),
                ) { index -> ActivityItemContent(list, activityViewModel)(this, index) }
            }
        }
    }
}

/** 活动列表里的一张卡片 */
@Composable
internal fun ActivityCard(activity: ActivityDto, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The type chip falls back to the raw type when typeLabel is null.
                ActivityChip(activity.typeLabel ?: activity.type, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                ActivityChip(phaseLabel(activity.phase), phaseColor(activity.phase))
                if (activity.joined) {
                    Spacer(Modifier.width(8.dp))
                    ActivityChip("已报名", ActivityGreen)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(activity.title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            activity.subtitle?.let {
                Text(it, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(6.dp))
            // For example, 12 participants in a FIXED activity with poolFixedPoints 0 and
            // rewardPoints 50 read "12 人参与 · 完成得 50 积分".
            Text(
                "${activity.participantCount} 人参与 · ${rewardSummary(activity)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The progress text appears on the card only once the user has joined.
            if (activity.joined) {
                activity.progressText?.let { Text(it, fontSize = 12.sp, color = ActivityGreen) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ActivityDetail(
    activity: ActivityDto,
    loading: Boolean,
    error: String?,
    isGuest: Boolean,
    isJoining: Boolean,
    onBack: () -> Unit,
    onJoin: () -> Unit,
    onNavigateToAuth: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text("活动详情") },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
            },
        )
        // weight(1f) gives the scrolling body the space left between the top bar and the bottom
        // button area, so the join button stays in view.
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ActivityChip(activity.typeLabel ?: activity.type, MaterialTheme.colorScheme.primary)
                Spacer(Modifier.width(8.dp))
                ActivityChip(phaseLabel(activity.phase), phaseColor(activity.phase))
                // The page draws the selected activity at once; loading only adds a small spinner
                // beside the chips.
                if (loading) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                }
            }
            Text(activity.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // take(10) keeps the first ten characters, the yyyy-MM-dd part of an ISO time. A null
            // time shows as empty.
            Text(
                "${activity.startTime.orEmpty().take(10)} ~ ${activity.endTime.orEmpty().take(10)}",
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            activity.description?.let { Text(it, fontSize = 14.sp, lineHeight = 21.sp) }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }

            DetailSection("参与要求") {
                // Each requirement line appears only when its value is positive. Seconds are shown
                // in whole minutes, so 1500 reads 25 and anything under 60 reads 0.
                if (activity.requiredSeconds > 0) DetailLine("每天专注 ${activity.requiredSeconds / 60} 分钟")
                if (activity.requiredTodoCount > 0) DetailLine("每天完成 ${activity.requiredTodoCount} 个待办")
                if (activity.requiredDays > 0) DetailLine("累计达标 ${activity.requiredDays} 天")
                DetailLine(if (activity.entryPoints > 0) "报名费 ${activity.entryPoints} 积分" else "免费报名")
            }

            DetailSection("奖池") {
                // Only FIXED is treated as a fixed reward; any other poolMode is shown as a shared
                // pool. A poolFixedPoints of 0 or less falls back to rewardPoints.
                if (activity.poolMode == "FIXED") {
                    DetailLine("完成即得 ${activity.poolFixedPoints.takeIf { it > 0 } ?: activity.rewardPoints} 积分")
                } else {
                    DetailLine("奖池 ${activity.poolTotal} 积分（官方注入 ${activity.officialInjection}）")
                    DetailLine("达标者平分奖池")
                }
                DetailLine("${activity.participantCount} 人参与")
                activity.myPoolShare?.let { DetailLine("预计可分 $it 积分") }
                if (activity.settled) DetailLine("已结算")
            }

            // The progress section is skipped when the list is null or empty.
            activity.progress?.takeIf { it.isNotEmpty() }?.let { days ->
                DetailSection("每日进度") {
                    activity.progressText?.let { DetailLine(it) }
                    ProgressGrid(days, focus = activity.requiredSeconds > 0)
                }
            }

            if (activity.joined) {
                DetailSection("我的状态") {
                    DetailLine(myStatusLabel(activity.myStatus))
                    if (activity.myRewardPoints > 0) DetailLine("已获得 ${activity.myRewardPoints} 积分")
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Guest takes priority over joined, and joined over the join button. The join button
            // is disabled when canJoin is false or while a join is in flight.
            when {
                isGuest -> Button(onClick = onNavigateToAuth, modifier = Modifier.fillMaxWidth()) {
                    Text("登录后报名")
                }
                activity.joined -> Button(onClick = {}, enabled = false, modifier = Modifier.fillMaxWidth()) {
                    Text("已报名")
                }
                else -> Button(
                    onClick = onJoin,
                    enabled = activity.canJoin && !isJoining,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (isJoining) "报名中…" else "立即报名") }
            }
            // The join hint shows only for activities not yet joined, guests included.
            activity.joinHint?.takeIf { !activity.joined }?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** 每日进度格子：达标为绿色，未到的日子为浅灰 */
@Composable
private fun ProgressGrid(days: List<ActivityProgressDayDto>, focus: Boolean) {
    // Dates are compared as yyyy-MM-dd text, which sorts the same as the dates themselves. A null
    // date becomes empty, sorts before every date and so counts as past.
    val today = java.time.LocalDate.now().toString()
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Each row holds seven cells, and a shorter last row is padded by the spacers below.
        days.chunked(7).forEach { week ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                week.forEach { day ->
                    val future = (day.date ?: "") > today
                    // A met day takes ActivityGreen even if it is dated in the future. Unmet
                    // future days get a half-transparent background.
                    val bg = when {
                        day.met -> ActivityGreen
                        future -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                        else -> MaterialTheme.colorScheme.surfaceVariant
                    }
                    Column(
                        Modifier.weight(1f).aspectRatio(0.8f).clip(RoundedCornerShape(8.dp)).background(bg),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        val fg = if (day.met) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
                        // takeLast(2) shows the day-of-month digits of a yyyy-MM-dd date.
                        Text(day.date.orEmpty().takeLast(2), fontSize = 11.sp, color = fg)
                        // Future days show only their date, with no figure.
                        if (!future) {
                            Text(
                                if (focus) "${day.focusMinutes}分" else "${day.todoCount}项",
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = fg,
                            )
                        }
                    }
                }
                // 不足一周的行补空位，保持格子等宽
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 挑战赛入口 */
@Composable
private fun ChallengeEntryCard(onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.EmojiEvents, contentDescription = null, tint = ActivityOrange, modifier = Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("专注挑战赛", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text("每周一期，坚持每天专注，瓜分奖池", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Text("查看 >", fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
        }
    }
}

/** 激励广告卡：看完广告领金币；广告不可用时在卡片上显示原因 */
@Composable
private fun RewardAdCard(adViewModel: AdViewModel, onWatch: () -> Unit) {
    val config = adViewModel.config
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.PlayCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(32.dp))
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text("看广告领金币", fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The reward and remaining count show only when a config exists and is
                    // enabled. This covers guests, whose config is never loaded by this screen.
                    Text(
                        if (config != null && config.enabled) {
                            "每次 +${config.rewardCoins} 金币 · 今日剩余 ${config.remainingToday}/${config.dailyLimit} 次"
                        } else {
                            "观看完整视频即可领取金币"
                        },
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The button is disabled while the ad view model is busy.
                Button(onClick = onWatch, enabled = !adViewModel.isBusy) { Text("去观看") }
            }
            // The ad message stays on the card until the view model clears it, which this file
            // does not do.
            adViewModel.message?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, fontSize = 12.sp, color = ActivityOrange)
            }
        }
    }
}

@Composable
private fun ActivityHint(text: String, action: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(12.dp))
        // The action is drawn under the text. The empty-list hint passes an empty lambda, which
        // leaves only the spacer.
        action()
    }
}

@Composable
private fun DetailSection(title: String, content: @Composable () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

@Composable
private fun DetailLine(text: String) {
    Text(text, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun ActivityChip(text: String, color: Color) {
    // Text and background share one colour, the background at 12% alpha, so a single argument sets
    // both.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(color.copy(alpha = 0.12f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = color,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Any phase string not listed passes through unchanged.
 */
private fun phaseLabel(phase: String): String = when (phase) {
    "NOT_STARTED" -> "未开始"
    "ONGOING" -> "进行中"
    "ENDED" -> "已结束"
    else -> phase
}

/**
 * ENDED and any unknown phase are gray.
 */
private fun phaseColor(phase: String): Color = when (phase) {
    "ONGOING" -> ActivityGreen
    "NOT_STARTED" -> ActivityOrange
    else -> Color.Gray
}

/**
 * Any status other than COMPLETED or FAILED, null included, reads as still in progress.
 */
private fun myStatusLabel(status: String?): String = when (status) {
    "COMPLETED" -> "已完成，太棒了！"
    "FAILED" -> "本期未能达标"
    else -> "进行中，继续加油"
}

/**
 * This follows the same rule as the detail page's pool section: FIXED shows the fixed points, or
 * rewardPoints when those are 0 or less, and every other mode shows poolTotal.
 */
private fun rewardSummary(activity: ActivityDto): String =
    if (activity.poolMode == "FIXED") {
        "完成得 ${activity.poolFixedPoints.takeIf { it > 0 } ?: activity.rewardPoints} 积分"
    } else {
        "奖池 ${activity.poolTotal} 积分"
    }

/** Compose 的 LocalContext 可能是包装过的 Context，向内找到 Activity */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

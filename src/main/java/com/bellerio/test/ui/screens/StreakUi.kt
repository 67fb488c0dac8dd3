/*
 * Renders the streak dialog and the weekly report dialog from server DTOs. StreakDialog builds the
 * current Monday-to-Sunday week from the device clock. It looks up each date in streak.days by its
 * ISO string and draws one StreakDayCell per date. Tapping a cell the server marks canProtect
 * stores that date as the only local state, and the bottom button passes it to onProtect. Every
 * other action (VIP claim, card purchase, opening the report) is a callback. WeeklyReportDialog
 * shows report totals and a seven-bar chart from WeeklyBarChart, and starts sharing in a coroutine
 * tied to the composition.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.network.StreakDayDto
import com.bellerio.test.network.StreakDto
import com.bellerio.test.network.WeeklyReportDayDto
import com.bellerio.test.network.WeeklyReportDto
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * FlameOrange fills focused day cells and colours the lit-today line and coin amounts. StreakGold
 * fills protected cells, so the two states must stay visually distinct.
 */
private val FlameOrange = Color(0xFFF2994A)
private val StreakGold = Color(0xFFD4AF37)

@Composable
fun StreakDialog(
    streak: StreakDto,
    busy: Boolean,
    onProtect: (String) -> Unit,
    onClaimVip: () -> Unit,
    onBuyCard: () -> Unit,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit
) {
    // 只有可补签的日子才能选中
    val days = streak.days
    // The selection is keyed on days, so a new StreakDto whose days list differs (for example
    // after a successful protect) resets it to null. An equal list keeps the current pick.
    var selected by remember(days) { mutableStateOf<String?>(null) }
    // The week is computed from the device clock and time zone on each recomposition, not taken
    // from the server, so server dates outside this local week are never shown.
    val today = LocalDate.now()
    // with(MONDAY) moves to the Monday of the same ISO week. On a Sunday it steps back six days;
    // on a Monday it stays put.
    val monday = today.with(DayOfWeek.MONDAY)
    // This always yields exactly seven dates, Monday first, however many entries the server sent.
    val weekDates = (0L..6L).map { monday.plusDays(it) }
    // Keys are compared against LocalDate.toString() (yyyy-MM-dd), so server date strings must use
    // that exact form to match. With duplicate dates associateBy keeps the last entry. Week dates
    // with no entry get a null dto and render as plain cells.
    val dayByDate = remember(days) { days.associateBy { it.date } }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("连续自习火苗 🔥") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        text = {
            Column {
                StreakStatBox(
                    "本周连续专注", "${streak.weekStreakDays} 天",
                    Modifier.fillMaxWidth()
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    if (streak.todayFocused) {
                        "今天已点亮 · 专注 ${streak.todayMinutes} 分钟"
                    } else {
                        "今天还未点亮 · 专注或自习室入座满 10 分钟即可点亮"
                    },
                    color = if (streak.todayFocused) FlameOrange
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(10.dp))
                // 周报入口
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onOpenReport() },
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)
                ) {
                    Text(
                        "📊 查看本周周报",
                        modifier = Modifier.padding(10.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
                Text(
                    "今日金币 +${streak.todayCoins}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
                // The header spans Monday to the last week date (Sunday) as month/day without zero
                // padding, e.g. 3/4 - 3/10.
                Text(
                    "本周 ${monday.monthValue}/${monday.dayOfMonth} - ${weekDates.last().monthValue}/${weekDates.last().dayOfMonth}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    weekDates.forEach { d ->
                        val dto = dayByDate[d.toString()]
                        // The selection holds the ISO string, the same value later given to
                        // onProtect, so the comparison is string-to-string.
                        val isSelected = d.toString() == selected
                        // The lambda is remembered per day on dto, selected and d so the cell
                        // receives a stable instance. It only assigns when the server marks the
                        // day canProtect, which matches the cell's own clickable(enabled =
                        // canProtect) guard.
                        val onPick = remember(dto, selected, d) {
                            {
                                if (dto != null && dto.canProtect) selected = d.toString()
                            }
                        }
                        StreakDayCell(
                            date = d,
                            dto = dto,
                            today = today,
                            selected = isSelected,
                            onClick = onPick
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "点击漏签的一天，用补签卡续上火苗",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
                // 近期明细：只列有金币的天
                val rewardDays = weekDates.mapNotNull { d -> dayByDate[d.toString()]?.takeIf { it.coins > 0 }?.let { d to it } }
                if (rewardDays.isNotEmpty()) {
                    Spacer(Modifier.height(12.dp))
                    Text("本周金币明细", color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(4.dp))
                    // The list is capped at 132dp and scrolls, so a long week of rewards cannot
                    // push the action buttons out of the dialog.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 132.dp)
                            .verticalScroll(rememberScrollState())
                    ) {
                        rewardDays.forEach { (d, dto) ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    "${d.monthValue}/${d.dayOfMonth} ${weekdayLabel(d)}",
                                    fontSize = 11.sp
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "连续${dto.streakDays}天×20×随机", modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 10.sp
                                )
                                Text(
                                    "+${dto.coins} 金币", color = FlameOrange,
                                    fontSize = 11.sp, fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("补签卡 × ${streak.cards}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text("金币 ${streak.coins}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The VIP button exists only for VIP users. It is disabled while a request is
                    // in flight or once this week's claim is recorded.
                    if (streak.vip) {
                        OutlinedButton(
                            onClick = onClaimVip,
                            enabled = !busy && !streak.vipClaimedThisWeek
                        ) {
                            Text(
                                if (streak.vipClaimedThisWeek) "本周已领" else "会员免费领",
                                fontSize = 12.sp
                            )
                        }
                    }
                    // Buying a card is gated only on busy. The coin balance is not compared with
                    // cardCoinsCost here.
                    OutlinedButton(onClick = onBuyCard, enabled = !busy) {
                        Text("${streak.cardCoinsCost} 金币兑换", fontSize = 12.sp)
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Protect needs all three conditions: no pending request, a selected date and at
                // least one card. With zero cards the label also switches to the shortage text.
                val canUse = !busy && selected != null && streak.cards > 0
                Button(
                    onClick = { selected?.let { d -> onProtect(d) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canUse
                ) {
                    Text(
                        if (streak.cards > 0) "使用补签卡补签" else "补签卡不足",
                        fontSize = 13.sp
                    )
                }
            }
        }
    )
}

/**
 * Maps each ISO weekday to its short Chinese label for the coin detail rows.
 */
private fun weekdayLabel(d: LocalDate): String = when (d.dayOfWeek) {
    DayOfWeek.MONDAY -> "周一"; DayOfWeek.TUESDAY -> "周二"; DayOfWeek.WEDNESDAY -> "周三"
    DayOfWeek.THURSDAY -> "周四"; DayOfWeek.FRIDAY -> "周五"; DayOfWeek.SATURDAY -> "周六"
    DayOfWeek.SUNDAY -> "周日"; else -> ""
}

@Composable
private fun StreakDayCell(
    date: LocalDate,
    dto: StreakDayDto?,
    today: LocalDate,
    selected: Boolean,
    onClick: () -> Unit
) {
    // Compared with the same local today the dialog passes in, so all cells agree on which day is
    // current.
    val isFuture = date.isAfter(today)
    val label = when {
        date == today -> "今天"
        else -> "${date.monthValue}/${date.dayOfMonth}"
    }
    // A null dto, meaning no server entry, makes all three flags false.
    val focused = dto?.focused == true
    val protected = dto?.protectedDay == true
    val canProtect = dto?.canProtect == true
    // The first matching branch wins: focused, then protected, then future, then protectable, then
    // missed. A day that is both focused and protected therefore shows orange with a check. A
    // future day flagged canProtect keeps the future tint, yet its clickability still comes from
    // canProtect alone.
    val bg = when {
        focused -> FlameOrange
        protected -> StreakGold
        isFuture -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)
        canProtect -> MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)
        else -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
    }
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label,
            color = if (date == today) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 9.sp,
            fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal
        )
        Spacer(Modifier.height(3.dp))
        // clip precedes background so the fill is circular. The selection border is added after it
        // so the ring draws on top. Clicks are enabled only for canProtect days, so other cells
        // ignore taps and show no ripple.
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(bg)
                .then(
                    if (selected) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, CircleShape)
                    else Modifier
                )
                .clickable(enabled = canProtect, onClick = onClick),
            contentAlignment = Alignment.Center
        ) {
            when {
                focused -> Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White
                )
                protected -> Text(
                    "补", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold
                )
                else -> { /* 空心：漏签或未来，视 bg 区分 */ }
            }
        }
        Spacer(Modifier.height(2.dp))
        Text(
            when {
                // Focused is only true when dto is non-null, so the ?: 0 fallback exists only to
                // satisfy the nullable type.
                focused -> "${dto?.minutes ?: 0}分"
                protected -> "补签"
                else -> ""
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 8.sp,
            maxLines = 1
        )
    }
}

/**
 * Shows a large bold value above a small label on a faint primary-tinted rounded background; the
 * caller supplies width through modifier.
 */
@Composable
private fun StreakStatBox(label: String, value: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.06f))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}

@Composable
fun WeeklyReportDialog(
    report: WeeklyReportDto,
    nickname: String?,
    onDismiss: () -> Unit
) {
    // The context is read during composition and captured for the share call, since the click
    // lambda cannot read composition locals.
    val ctx = LocalContext.current
    // The scope is cancelled when the dialog leaves composition, so a share still running at
    // dismissal is cancelled with it.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("📊 我的专注周报") },
        confirmButton = {
            Button(
                onClick = {
                    scope.launch {
                        // Runs inside the launched coroutine, so a long share step does not block
                        // the click handler.
                        shareWeeklyReportWithLink(ctx, report, nickname)
                    }
                },
                enabled = report.hasData
            ) { Text("生成分享海报") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        text = {
            Column {
                Text(
                    "${weekRangeLabel(report.weekStart, report.weekEnd)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.height(10.dp))
                // Without data only the prompt is shown. The stat boxes, chart and streak row
                // appear only when hasData is true.
                if (!report.hasData) {
                    Text(
                        "本周还没有有效专注，去专注 10 分钟点亮第一格吧",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp
                    )
                } else {
                    // 三格核心数据：时长、坚持、次数
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Weights of 1.2:1:1 split the width left after spacing into about 37.5%,
                        // 31.25% and 31.25%, giving the formatted duration, the longest value,
                        // extra room.
                        ReportStatBox(
                            formatWeeklyDuration(report.totalSeconds), "本周专注",
                            Modifier.weight(1.2f)
                        )
                        ReportStatBox("${report.focusDays} 天", "专注天数", Modifier.weight(1f))
                        ReportStatBox("${report.sessions} 次", "专注次数", Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "最佳时段 ${bestHourLabel(report.bestHour)} · " +
                            "击败了 ${report.betterThanPercent}% 的同学",
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    WeeklyBarChart(report.days)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Filled.LocalFireDepartment,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = FlameOrange
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            "连续 ${report.currentStreak} 天",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Spacer(Modifier.width(12.dp))
                        Text(
                            "补签卡 ×${report.cards}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    }
                }
            }
        }
    )
}

/**
 * Same layout as StreakStatBox with smaller fonts and a slightly stronger tint, sized for three
 * boxes in one row.
 */
@Composable
private fun ReportStatBox(value: String, label: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f))
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 9.sp)
    }
}

/**
 * Draws one column per entry in days, by position. Labels assume index 0 is Monday, and any entry
 * past the seventh gets an empty label via getOrElse.
 */
@Composable
private fun WeeklyBarChart(days: List<WeeklyReportDayDto>) {
    // Ratios are read by the same index as days. If the list is shorter, missing bars fall back to
    // 0 through getOrElse.
    val ratios = weeklyBarRatios(days)
    val labels = listOf("一", "二", "三", "四", "五", "六", "日")
    // Bottom alignment in the row plus BottomCenter in each 60dp box keeps all bars growing upward
    // from a shared baseline.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Bottom
    ) {
        days.forEachIndexed { i, d ->
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Box(
                    modifier = Modifier
                        .width(14.dp)
                        .height(60.dp),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    if (d.focused) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .fillMaxHeight(ratios.getOrElse(i) { 0f }.coerceIn(0.08f, 1f))
                                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp))
                                .background(MaterialTheme.colorScheme.primary)
                        )
                    } else {
                        // Unfocused days always get a flat 4dp grey stub whatever their ratio, so
                        // they stay distinguishable from the shortest focused bar.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(4.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                        )
                    }
                }
                Spacer(Modifier.height(3.dp))
                Text(
                    labels.getOrElse(i) { "" },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
        }
    }
}

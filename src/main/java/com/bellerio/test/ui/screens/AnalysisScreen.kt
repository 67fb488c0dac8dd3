/*
 * Builds the analysis tab from two view models: a two-page pager whose first page renders the
 * stats report and whose second renders a leaderboard. Both pages follow the same state rule: no
 * data plus an error gives a retry screen, no data while loading gives a spinner, and otherwise
 * the content is shown. The tab row, the refresh button and the pager share one PagerState, so tab
 * highlighting and the refresh target follow the page on screen. Leaderboard period and metric
 * choices live in LeaderboardViewModel, while the stats period choice is local saveable state. A
 * null userId replaces either page with a login prompt.
 */
package com.bellerio.test.ui.screens

import androidx.annotation.StringRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.network.LeaderboardDto
import com.bellerio.test.network.LeaderboardEntryDto
import com.bellerio.test.network.METRIC_FOCUS
import com.bellerio.test.network.METRIC_SCORE
import com.bellerio.test.network.METRIC_TODO_COMPLETED
import com.bellerio.test.network.RANK_TYPE_LAST_MONTH
import com.bellerio.test.network.RANK_TYPE_THIS_MONTH
import com.bellerio.test.network.RANK_TYPE_TODAY
import com.bellerio.test.network.RANK_TYPE_TOTAL
import com.bellerio.test.network.RANK_TYPE_YEAR
import com.bellerio.test.network.RANK_TYPE_YESTERDAY
import com.bellerio.test.network.StatsReportDto
import com.bellerio.test.network.TodoStatsDto
import com.bellerio.test.viewmodel.LeaderboardViewModel
import com.bellerio.test.viewmodel.StatsViewModel
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Leaderboard period chips in display order; each pairs the type value passed to selectType and
 * compared with boardType with its label resource.
 */
private val RANK_PERIODS = listOf(
    RANK_TYPE_TODAY to R.string.analysis_rank_period_today,
    RANK_TYPE_YESTERDAY to R.string.analysis_rank_period_yesterday,
    RANK_TYPE_THIS_MONTH to R.string.analysis_rank_period_this_month,
    RANK_TYPE_LAST_MONTH to R.string.analysis_rank_period_last_month,
    RANK_TYPE_YEAR to R.string.analysis_rank_period_year,
    RANK_TYPE_TOTAL to R.string.analysis_rank_period_total,
)

/**
 * Leaderboard metric chips in display order; the first value goes to selectMetric and is matched
 * against LeaderboardViewModel.metric, and METRIC_FOCUS also switches value formatting in
 * rankValue.
 */
private val RANK_METRICS = listOf(
    METRIC_SCORE to R.string.analysis_rank_metric_score,
    METRIC_FOCUS to R.string.analysis_rank_metric_focus,
    METRIC_TODO_COMPLETED to R.string.analysis_rank_metric_todo,
)

/**
 * The analysis tab: a stats page (the report's day, month, year and total groups and the realtime
 * board) and a leaderboard page. Loading is started by the host; guests get a login prompt on both
 * pages and no refresh button.
 */
@Composable
fun AnalysisScreen(
    statsViewModel: StatsViewModel,
    leaderboardViewModel: LeaderboardViewModel,
    userId: String?,
    onRequireLogin: () -> Unit,
    onNavigateToStudyRoom: () -> Unit,
) {
    // Prebuilt composable lambdas for icons, labels and hints come from
    // ComposableSingletons.AnalysisScreenLambdas and are reused across both pages.
    val lambdas = ComposableSingletons.AnalysisScreenLambdas
    // Exactly two pages: index 0 is stats and index 1 is the leaderboard, and the tab list, the
    // refresh branch and the pager's when all rely on this numbering.
    val pagerState = rememberPagerState(pageCount = { 2 })
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                modifier = Modifier.weight(1f),
                divider = lambdas.noDivider,
            ) {
                // The order of this list must match the page numbering, because forEachIndexed
                // passes each position as the page index to scrollToAnalysisPage.
                listOf(R.string.analysis_tab_stats, R.string.analysis_tab_rank).forEachIndexed { page, label ->
                    Tab(
                        selected = pagerState.currentPage == page,
                        onClick = { scope.launch { scrollToAnalysisPage(pagerState, page) } },
                        text = { Text(stringResource(label)) },
                    )
                }
            }
            // 刷新当前页
            if (userId != null) {
                // The view model is picked from pagerState.currentPage at click time: page 0
                // refreshes stats and any other page the leaderboard. Guests get no button because
                // they have nothing to load.
                IconButton(
                    onClick = { if (pagerState.currentPage == 0) statsViewModel.refresh() else leaderboardViewModel.refresh() },
                    content = lambdas.refreshIcon,
                )
            }
            // This button is shown to guests too, and navigation is left entirely to the host
            // callback.
            IconButton(onClick = onNavigateToStudyRoom, content = lambdas.studyRoomIcon)
        }
        // The pager composes pages as they come into view, so StatsPage or RankPage reads its view
        // model only when its page is composed.
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            when {
                // Guest checks run first, so a null userId never reaches StatsPage or RankPage.
                // Each page gets its own icon, message and button label, but both use the same
                // onRequireLogin callback.
                userId == null && page == 0 ->
                    LoginPrompt(lambdas.statsLoginIcon, R.string.analysis_login_required, lambdas.statsLoginLabel, onRequireLogin)
                userId == null ->
                    LoginPrompt(lambdas.rankLoginIcon, R.string.analysis_rank_login_required, lambdas.rankLoginLabel, onRequireLogin)
                // Past the guest branches, userId is smart-cast to a non-null String, which
                // RankPage needs to mark the user's own row.
                page == 0 -> StatsPage(statsViewModel)
                else -> RankPage(leaderboardViewModel, userId)
            }
        }
    }
}

/** A small note shown as a list item under the figures. */
@Composable
internal fun HintCard(text: String) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
    ) {
        Text(
            text,
            modifier = Modifier.padding(12.dp),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One leaderboard line: rank, an initial in a circle, the nickname (with a "me" tag) and the value
 * of [metric].
 */
@Composable
internal fun RankRow(entry: LeaderboardEntryDto, metric: String, isMe: Boolean) {
    // The signed-in user's row gets a primary tint instead of the neutral fill, so it stands out
    // in the list.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isMe) MaterialTheme.colorScheme.primary.copy(alpha = 0.08f) else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null rank prints a dash and, through the fallback 0, falls outside 1..3, so only ranks
        // 1, 2 and 3 are coloured primary.
        Text(
            entry.rank?.toString() ?: "-",
            modifier = Modifier.width(28.dp),
            color = if ((entry.rank ?: 0) in 1..3) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Box(
            modifier = Modifier
                .size(32.dp)
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar letter is the first character of the nickname, or "?" when the nickname
            // is null. An empty nickname leaves the circle blank.
            Text((entry.nickname ?: "?").take(1), color = MaterialTheme.colorScheme.primary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.width(10.dp))
        // weight(1f, fill = false) lets a long name shrink to one line without claiming spare
        // width. The "me" tag therefore sits right after the name, and the trailing spacer pushes
        // the value to the row's end.
        Text(
            entry.nickname ?: "",
            modifier = Modifier.weight(1f, fill = false),
            fontSize = 14.sp,
            fontWeight = if (isMe) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
        if (isMe) {
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.analysis_rank_me),
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
                    .padding(horizontal = 5.dp, vertical = 1.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                fontSize = 10.sp,
            )
        }
        Spacer(Modifier.weight(1f))
        // A missing value is shown as 0 and then formatted per metric by rankValue.
        Text(rankValue(metric, entry.value ?: 0), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Focus values are seconds; the other metrics are plain counts. */
private fun rankValue(metric: String, value: Int): String =
    if (metric == METRIC_FOCUS) formatTeamDuration(value.toLong()) else value.toString()

/**
 * Guest placeholder for one pager page: an icon, a message from a string resource and a button
 * whose content lambda runs in the Button's RowScope. The button only calls onRequireLogin,
 * leaving the login flow to the caller.
 */
@Composable
private fun LoginPrompt(
    icon: @Composable () -> Unit,
    @StringRes text: Int,
    button: @Composable RowScope.() -> Unit,
    onRequireLogin: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        icon()
        Spacer(Modifier.height(12.dp))
        Text(stringResource(text), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRequireLogin, content = button)
    }
}

/** A failed first load: the message and a retry button. */
@Composable
private fun LoadFailed(message: String, onRetry: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        ComposableSingletons.AnalysisScreenLambdas.loadFailedIcon()
        Spacer(Modifier.height(12.dp))
        Text(message, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
        Spacer(Modifier.height(16.dp))
        // Retry runs the caller's lambda; both pages pass their view model's refresh.
        Button(onClick = onRetry, content = ComposableSingletons.AnalysisScreenLambdas.retryLabel)
    }
}

/**
 * Centred spinner that fills the page while a first load is running.
 */
@Composable
private fun Loading() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/**
 * Chooses what the stats page shows from the view model's report, loadError and isLoading, checked
 * in that priority order.
 */
@Composable
private fun StatsPage(viewModel: StatsViewModel) {
    val report = viewModel.report
    val error = viewModel.loadError
    when {
        report == null && error != null -> LoadFailed(error) { viewModel.refresh() }
        // With no report, no error and isLoading false, this branch draws nothing and the page
        // stays blank.
        report == null -> if (viewModel.isLoading) Loading()
        // report is smart-cast to non-null here. A report with no groups gets the empty message,
        // which also guarantees StatsContent a non-empty groups list.
        report.groups.isEmpty() -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text(stringResource(R.string.analysis_empty_title), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            Text(stringResource(R.string.analysis_empty_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        }
        else -> StatsContent(report, viewModel.realtime, error) { viewModel.refresh() }
    }
}

/**
 * Lays out the stats list from top to bottom: an optional error banner, the realtime block, period
 * chips, the chosen period's summary card, then either a hint or three series charts. It needs
 * report.groups to be non-empty, which StatsPage checks before calling it.
 */
@Composable
private fun StatsContent(report: StatsReportDto, realtime: List<TodoStatsDto>, error: String?, onRetry: () -> Unit) {
    val lambdas = ComposableSingletons.AnalysisScreenLambdas
    // The selected period type survives recomposition and configuration changes, and starts as
    // "day".
    var groupType by rememberSaveable { mutableStateOf("day") }
    // If no group has the saved type, the first group is shown and its chip highlighted. groupType
    // keeps its old value until a chip is tapped.
    val group = report.groups.firstOrNull { it.type == groupType } ?: report.groups.first()
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // 已有数据时刷新失败：保留数据，提示并可重试
        if (error != null) {
            item {
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                    Row(Modifier.padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(error, modifier = Modifier.weight(1f), fontSize = 12.sp, color = MaterialTheme.colorScheme.onErrorContainer)
                        TextButton(onClick = onRetry, content = lambdas.smallRetryLabel)
                    }
                }
            }
        }
        // The realtime header and its rows are emitted only when realtime has entries; an empty
        // list adds nothing to the column.
        if (realtime.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.analysis_realtime_title), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.width(6.dp))
                    Text(
                        stringResource(R.string.analysis_realtime_badge),
                        modifier = Modifier
                            .background(MaterialTheme.colorScheme.tertiary, RoundedCornerShape(6.dp))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = MaterialTheme.colorScheme.onTertiary,
                        fontSize = 10.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(stringResource(R.string.analysis_realtime_hint), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Each realtime entry gets its own full-width row of StatsFigures, read by index from
            // the realtime list.
            items(realtime.size, contentType = RealtimeItemContentTypeAt(RealtimeNullContentType, realtime)) { index ->
                Row(Modifier.fillMaxWidth()) { StatsFigures(realtime[index]) }
            }
        }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Chips come from the report's own groups, in report order. A group with a null
                // type gets an empty label and cannot be selected, because onClick ignores a null
                // type.
                report.groups.forEach { g ->
                    FilterChip(
                        selected = g.type == group.type,
                        onClick = { g.type?.let { groupType = it } },
                        label = { Text(periodLabel(g.type)) },
                    )
                }
            }
        }
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
                Row(Modifier.fillMaxWidth().padding(12.dp)) {
                    StatsFigures(group.summary ?: TodoStatsDto())
                }
            }
        }
        val summary = group.summary
        val empty = summary == null ||
            listOf(summary.todoTotal, summary.earnedScore, summary.focusSeconds).all { (it ?: 0) == 0 }
        when {
            // The total group shows only its hint and never charts, whatever its series holds.
            // This test must come before the empty check for that to hold.
            group.type == "total" -> item(content = lambdas.totalHint)
            // Charts need both non-zero figures and at least one series point.
            empty || group.series.isEmpty() -> item(content = lambdas.emptyPeriodHint)
            else -> {
                item(content = lambdas.seriesHint)
                item { SeriesChart(R.string.analysis_chart_score, group.series) { it.earnedScore ?: 0 } }
                // Focus is charted in whole minutes by integer division: 150 seconds becomes 2,
                // and anything under 60 seconds becomes 0.
                item { SeriesChart(R.string.analysis_chart_focus, group.series) { (it.focusSeconds ?: 0) / 60 } }
                item { SeriesChart(R.string.analysis_chart_todo, group.series) { it.todoCompleted ?: 0 } }
            }
        }
    }
}

/**
 * Maps the four known group types to localized labels. Any other type is shown as it is, and null
 * becomes an empty string.
 */
@Composable
private fun periodLabel(type: String?): String = when (type) {
    "day" -> stringResource(R.string.analysis_period_day)
    "month" -> stringResource(R.string.analysis_period_month)
    "year" -> stringResource(R.string.analysis_period_year)
    "total" -> stringResource(R.string.analysis_period_total)
    else -> type.orEmpty()
}

/** Completed / total, focus minutes, score and completion rate of one period. */
@Composable
private fun RowScope.StatsFigures(stats: TodoStatsDto) {
    val figures = listOf(
        R.string.analysis_metric_completed to "${stats.todoCompleted ?: 0}/${stats.todoTotal ?: 0}",
        R.string.analysis_metric_focus to "${(stats.focusSeconds ?: 0) / 60}",
        R.string.analysis_metric_score to "${stats.earnedScore ?: 0}",
        R.string.analysis_rate_label to "${((stats.todoRate ?: 0.0) * 100).roundToInt()}%",
    )
    // Each figure takes an equal weight of the caller's Row, which is why this is a RowScope
    // extension.
    figures.forEach { (label, value) ->
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(label), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** A bar per period of [series], oldest first, scaled to the highest value. */
@Composable
private fun SeriesChart(@StringRes title: Int, series: List<TodoStatsDto>, value: (TodoStatsDto) -> Int) {
    // Values are mapped once per composition and shared by the max label and the canvas.
    val values = series.map(value)
    // An empty series gives max 0, which the bar height calculation treats as all bars flat.
    val max = values.maxOrNull() ?: 0
    val barColor = MaterialTheme.colorScheme.primary
    Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text(stringResource(title), modifier = Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(stringResource(R.string.analysis_chart_max, max), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            Spacer(Modifier.height(8.dp))
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(80.dp)
            ) {
                // Each value gets an equal slot, and coerceAtLeast(1) avoids dividing by zero for
                // an empty series. Example: a 300 px width with 5 values gives 60 px slots, so bar
                // i is 36 px wide and starts at i*60+12.
                val slot = size.width / values.size.coerceAtLeast(1)
                // Heights scale linearly to max. On an 80 dp canvas that is 200 px tall, a value
                // of 30 against a max of 60 gives a 100 px bar.
                values.forEachIndexed { i, v ->
                    // 最小 2px，零值也留一条底线
                    val h = if (max > 0) (size.height * v / max).coerceAtLeast(2f) else 2f
                    // topLeft.y is the canvas height minus the bar height, so bars grow upward
                    // from the bottom edge.
                    drawRoundRect(
                        color = barColor,
                        topLeft = Offset(i * slot + slot * 0.2f, size.height - h),
                        size = Size(slot * 0.6f, h),
                        cornerRadius = CornerRadius(2f, 2f),
                    )
                }
            }
            // Only the first and last periodStart are labelled, under the left and right ends; a
            // missing value prints nothing.
            Row {
                Text(series.firstOrNull()?.periodStart.orEmpty(), modifier = Modifier.weight(1f), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(series.lastOrNull()?.periodStart.orEmpty(), fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Leaderboard page: period and metric chips on top, then the same load-state choice as the stats
 * page. Chip taps only call selectType or selectMetric, and highlighting follows the view model's
 * boardType and metric. Whatever reloading those calls trigger is up to the view model.
 */
@Composable
private fun RankPage(viewModel: LeaderboardViewModel, userId: String) {
    val data = viewModel.data
    val error = viewModel.loadError
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Six period chips can exceed the screen width, so this row scrolls horizontally; the
            // three-chip metric row below does not.
            RANK_PERIODS.forEach { (type, label) ->
                FilterChip(
                    selected = viewModel.boardType == type,
                    onClick = { viewModel.selectType(type) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        Row(
            modifier = Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RANK_METRICS.forEach { (metric, label) ->
                FilterChip(
                    selected = viewModel.metric == metric,
                    onClick = { viewModel.selectMetric(metric) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        when {
            data == null && error != null -> LoadFailed(error) { viewModel.refresh() }
            // With no data, no error and isLoading false, nothing is drawn under the chips.
            data == null -> if (viewModel.isLoading) Loading()
            else -> RankList(data, viewModel.metric, userId)
        }
    }
}

/**
 * Builds the leaderboard list: a summary card for the user, one item per entry drawn by
 * RankItemContent, and a closing hint. metric decides value formatting, and userId marks the
 * user's own entry.
 */
@Composable
private fun RankList(data: LeaderboardDto, metric: String, userId: String) {
    val lambdas = ComposableSingletons.AnalysisScreenLambdas
    val entries = data.entries
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f)) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.analysis_rank_my_title), modifier = Modifier.weight(1f), fontSize = 13.sp)
                        // The user's own value falls back to 0 when myRank or its value is
                        // missing.
                        Text(rankValue(metric, data.myRank?.value ?: 0), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // A null myRank, or a null rank inside it, shows the unranked text instead of
                    // a number.
                    Text(
                        data.myRank?.rank?.let { stringResource(R.string.analysis_rank_my_rank, it) }
                            ?: stringResource(R.string.analysis_rank_unranked),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Row {
                        // The count shown is the number of entries in this response.
                        Text(stringResource(R.string.analysis_rank_size, entries.size), modifier = Modifier.weight(1f), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // generatedAt is shown only when present. Replacing 'T' and keeping 16
                        // characters turns an ISO-8601 timestamp into the date plus hours and
                        // minutes, dropping seconds and zone.
                        data.board?.generatedAt?.let {
                            Text(
                                stringResource(R.string.analysis_snapshot_label, it.replace('T', ' ').take(16)),
                                fontSize = 11.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
        // An empty board still gets the header card above and the update hint below.
        if (entries.isEmpty()) item(content = lambdas.rankEmptyHint)
        // Keys combine rank and userId, so each pair must be unique in entries, since a lazy list
        // rejects duplicate keys. The key lambda casts its argument to LeaderboardEntryDto.
        items(
            entries.size,
            key = RankItemKeyAt({ "${(it as LeaderboardEntryDto).rank}-${it.userId}" }, entries),
            contentType = RankItemTypeAt(RankNullContentType, entries),
        ) { index ->
            RankItemContent(entries, metric, userId)(this, index)
        }
        // This hint is always the last item, after the entries or the empty hint.
        item(content = lambdas.rankUpdateHint)
    }
}

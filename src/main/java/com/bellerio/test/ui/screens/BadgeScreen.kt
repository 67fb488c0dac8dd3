/*
 * Shows the user's badges on a tabbed pager of three fixed categories, along with the unlock
 * animations driven by BadgeViewModel. BadgeScreen reloads the overview whenever userId changes,
 * then shows a spinner, a retry button, or the summary, claim-error banner, tabs and pages. Above
 * that it can show a coin burst overlay while pendingBurst is set, a reveal dialog for
 * currentReveal, and a summary dialog while revealSummaryCount is positive. The view model
 * advances these states; the screen only reports when a burst ends or the summary is dismissed.
 * Each badge's tier colour comes from rewardCoins and its icon from category.
 */
package com.bellerio.test.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.bellerio.test.R
import com.bellerio.test.network.BadgeItemDto
import com.bellerio.test.viewmodel.BadgeCoinBurst
import com.bellerio.test.viewmodel.BadgeRevealUi
import com.bellerio.test.viewmodel.BadgeViewModel
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.launch

/**
 * Gold is shared by the top tier, coin texts, burst particles and the summary button. BadgeLocked
 * tints every locked badge regardless of tier.
 */
private val BadgeGold = Color(0xFFF5B800)
private val BadgeLocked = Color(0xFFBDC1C6)

/** 固定三个分类，顺序即页签顺序。 */
private fun badgeCategories(badges: List<BadgeItemDto>): List<BadgeCategory> = listOf(
    BadgeCategory("待办", "完成待办即可解锁", badges.filter { it.category == "TODO" }, 3),
    BadgeCategory("专注", "累计专注时长解锁", badges.filter { it.category == "FOCUS" }, 3),
    BadgeCategory("积分", "累计获得积分解锁", badges.filter { it.category == "POINTS" }, 3),
)

/** Tier by coin reward: 200 and up is gold, 80 and up silver, the rest bronze. */
private fun badgeTier(badge: BadgeItemDto): BadgeTier {
    // Example: 200 or 350 coins is gold, 80 or 150 is silver, and 79 or a missing reward is
    // bronze.
    val coins = badge.rewardCoins ?: 0
    return when {
        coins >= 200 -> BadgeTier("金牌", BadgeGold)
        coins >= 80 -> BadgeTier("银牌", Color(0xFF9AA7B4))
        else -> BadgeTier("铜牌", Color(0xFFCD8A55))
    }
}

private fun badgeIcon(badge: BadgeItemDto): ImageVector = when (badge.category) {
    "FOCUS" -> Icons.Filled.Timer
    "POINTS" -> Icons.Filled.Star
    else -> Icons.Filled.CheckCircle
}

/**
 * Reads all of its data from BadgeViewModel. Its only local state is the pager position and the
 * category list derived from the overview.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BadgeScreen(
    badgeViewModel: BadgeViewModel,
    userId: String?,
    onBack: () -> Unit
) {
    val overview = badgeViewModel.overview
    // Categories are rebuilt only when the overview instance changes; with no overview they are
    // three empty categories.
    val categories = remember(overview) { badgeCategories(overview?.badges.orEmpty()) }
    // The page count reads categories.size, which badgeCategories always makes 3.
    val pagerState = rememberPagerState { categories.size }
    val scope = rememberCoroutineScope()

    // Runs on first composition and again whenever userId changes, including changes to or from
    // null.
    LaunchedEffect(userId) { badgeViewModel.refresh(userId) }

    Box(Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = BadgeScreenSingletons.titleText,
                    navigationIcon = { IconButton(onClick = onBack, content = BadgeScreenSingletons.backIcon) }
                )
            }
        ) { padding ->
            Column(Modifier.fillMaxSize().padding(padding)) {
                val error = badgeViewModel.errorMessage
                if (overview == null) {
                    Column(
                        Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // An error message means the load failed; without one, the load is treated
                        // as still running.
                        if (error != null) {
                            Text(error, color = Color.Gray, fontSize = 13.sp)
                            Spacer(Modifier.height(12.dp))
                            Button(onClick = { badgeViewModel.refresh(userId) }, content = BadgeScreenSingletons.reloadLabel)
                        } else {
                            CircularProgressIndicator(Modifier.size(28.dp))
                        }
                    }
                    // With no overview the Column returns early, so the summary, tabs and pager
                    // are not composed until an overview arrives.
                    return@Column
                }
                val summary = overview.summary
                Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    Text(
                        stringResource(R.string.my_badges_subtitle, summary?.unlocked ?: 0, summary?.total ?: 0),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // A missing level shows as 1, and the coin balance comes from the view model
                    // rather than from the overview.
                    Text("Lv.${overview.level ?: 1} · 金币 ${badgeViewModel.coinBalance}", color = Color.Gray, fontSize = 12.sp)
                }
                // The banner stays while claimErrorMessage is non-null; its button clears it
                // through clearBadgeClaimErrorMessage.
                badgeViewModel.claimErrorMessage?.let { message ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            .background(Color(0xFFFFF3E0), RoundedCornerShape(10.dp))
                            .padding(horizontal = 12.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(message, fontSize = 12.sp, modifier = Modifier.weight(1f))
                        TextButton(
                            onClick = { clearBadgeClaimErrorMessage(badgeViewModel) },
                            content = BadgeScreenSingletons.dismissSeenLabel
                        )
                    }
                }
                TabRow(selectedTabIndex = pagerState.currentPage) {
                    // Each tab shows its category's title with the unlocked/total count.
                    categories.forEachIndexed { index, category ->
                        Tab(
                            selected = pagerState.currentPage == index,
                            onClick = { scope.launch { scrollToBadgePage(pagerState, index) } },
                            text = { Text("${category.title} ${category.unlocked}/${category.total}") }
                        )
                    }
                }
                HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    BadgeCategoryPage(categories[page])
                }
            }
        }
        // Placed after the Scaffold inside the Box, so the coins draw over the whole screen.
        // onFinished reports the end through notifyBadgeBurstFinished.
        badgeViewModel.pendingBurst?.let { burst ->
            BadgeCoinBurstOverlay(burst) { notifyBadgeBurstFinished(badgeViewModel) }
        }
    }

    // The dialog cannot dismiss itself, so it stays up until the view model changes or clears
    // currentReveal.
    badgeViewModel.currentReveal?.let { BadgeRevealDialog(it) }

    // Back press, outside taps and onDismissRequest do nothing, so only the collect button ends
    // the summary, via dismissRevealSummary.
    if (badgeViewModel.revealSummaryCount > 0) {
        Dialog(
            onDismissRequest = {},
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Surface(shape = RoundedCornerShape(20.dp)) {
                Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("解锁 ${badgeViewModel.revealSummaryCount} 枚新勋章", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Text("+${badgeViewModel.revealCoinsEarned} 金币", color = BadgeGold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(16.dp))
                    Button(
                        onClick = { badgeViewModel.dismissRevealSummary() },
                        colors = ButtonDefaults.buttonColors(containerColor = BadgeGold),
                        content = BadgeScreenSingletons.collectCoinsLabel
                    )
                }
            }
        }
    }
}

/**
 * Shows one category as a grid, made of LazyColumn rows of category.columns cells.
 */
@Composable
private fun BadgeCategoryPage(category: BadgeCategory) {
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Text(
                "${category.hint} · 已解锁 ${category.unlocked}/${category.total}",
                modifier = Modifier.padding(vertical = 12.dp),
                color = Color.Gray,
                fontSize = 12.sp
            )
        }
        if (category.badges.isEmpty()) {
            item(content = BadgeScreenSingletons.emptyCategoryItem)
        }
        // chunked(3) turns 7 badges into rows of 3, 3 and 1.
        items(category.badges.chunked(category.columns)) { row ->
            Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { badge -> BadgeCell(badge, Modifier.weight(1f)) }
                // Padding a short row with equal-weight spacers keeps every cell one column wide.
                // A one-badge row gets 2 spacers instead of stretching across the full width.
                repeat(category.columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        item(content = BadgeScreenSingletons.bottomSpacerItem)
    }
}

@Composable
private fun BadgeCell(badge: BadgeItemDto, modifier: Modifier = Modifier) {
    // Only an explicit true counts as unlocked; null is treated as locked.
    val unlocked = badge.unlocked == true
    val tier = badgeTier(badge)
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        // Locked badges keep their category icon but are drawn grey; the tier colour appears only
        // after unlock.
        BadgeIcon(badge, if (unlocked) tier.color else BadgeLocked, 56)
        Spacer(Modifier.height(6.dp))
        Text(badge.name.orEmpty(), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        // Under the name: the tier label when unlocked, the description otherwise.
        Text(
            if (unlocked) tier.label else badge.description.orEmpty(),
            fontSize = 10.sp,
            color = if (unlocked) tier.color else Color.Gray,
            textAlign = TextAlign.Center
        )
        if (!unlocked) {
            Spacer(Modifier.height(4.dp))
            // progress is read as a 0..1 fraction, and null draws an empty bar.
            LinearProgressIndicator(
                progress = { (badge.progress ?: 0.0).toFloat() },
                modifier = Modifier.fillMaxWidth().height(4.dp)
            )
        }
    }
}

@Composable
private fun BadgeIcon(badge: BadgeItemDto, color: Color, sizeDp: Int, modifier: Modifier = Modifier) {
    Box(
        modifier.size(sizeDp.dp).background(color.copy(alpha = 0.18f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The icon fills 55% of the circle: 30.8 dp in a 56 dp cell and 48.4 dp in the 88 dp
        // reveal dialog.
        Icon(badgeIcon(badge), contentDescription = null, tint = color, modifier = Modifier.size((sizeDp * 0.55f).dp))
    }
}

/** 逐枚演示新勋章：弹出缩放 + 2 秒进度条，节奏由 BadgeViewModel 控制。 */
@Composable
private fun BadgeRevealDialog(reveal: BadgeRevealUi) {
    // The Animatables are remembered without a key, so they persist across reveals. The
    // LaunchedEffects are keyed on reveal and restart for each new one.
    val scale = remember { Animatable(0.55f) }
    val progress = remember { Animatable(0f) }
    LaunchedEffect(reveal) { animateRevealScale(scale) }
    LaunchedEffect(reveal) { animateRevealProgress(progress) }
    val badge = reveal.badge
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        Surface(shape = RoundedCornerShape(20.dp)) {
            Column(Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // index and total come from the view model and show this badge's position in the
                // reveal sequence.
                Text("获得新勋章 ${reveal.index}/${reveal.total}", color = Color.Gray, fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
                BadgeIcon(
                    badge,
                    badgeTier(badge).color,
                    88,
                    Modifier.graphicsLayer {
                        // Scaling in the graphics layer changes only the drawing, so the layout
                        // stays 88 dp while the pop animation plays.
                        scaleX = scale.value
                        scaleY = scale.value
                    }
                )
                Spacer(Modifier.height(12.dp))
                Text(badge.name.orEmpty(), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(badge.description.orEmpty(), color = Color.Gray, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                Text("+${badge.rewardCoins ?: 50} 金币", color = BadgeGold, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(16.dp))
                LinearProgressIndicator(
                    progress = { progress.value },
                    modifier = Modifier.fillMaxWidth().height(4.dp),
                    color = BadgeGold
                )
            }
        }
    }
}

/** 金币从屏幕中央沿弧线飞向右上角的余额，全部落定后回报 onFinished。 */
@Composable
private fun BadgeCoinBurstOverlay(burst: BadgeCoinBurst, onFinished: () -> Unit) {
    // Particles are generated once per burst, so their random jitter, arc and duration stay fixed
    // during the animation. Particle i starts at i*40 ms, so 10 particles start over 360 ms, and
    // each flight lasts 700 to 999 ms.
    val particles = remember(burst) {
        List(burst.particleCount) { i ->
            CoinParticle(
                delayMs = i * 40L,
                startJitter = Offset(Random.nextFloat() * 80f - 40f, Random.nextFloat() * 80f - 40f),
                arcHeight = 120f + Random.nextFloat() * 160f,
                curveSide = if (i % 2 == 0) 1f else -1f,
                durationMs = 700L + Random.nextLong(300L),
                radius = 8f + Random.nextFloat() * 6f,
            )
        }
    }
    // One shared millisecond clock drives every particle instead of one animation each.
    val clock = remember(burst) { Animatable(0f) }
    LaunchedEffect(burst) {
        // Runs the clock linearly from 0 to the latest finishMs, then calls onFinished once. A new
        // burst restarts this with a fresh clock.
        val end = particles.maxOf { it.finishMs }
        clock.animateTo(end.toFloat(), tween(end.toInt(), easing = LinearEasing))
        onFinished()
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The target sits 48 px in from the top-right corner of the canvas.
            val target = Offset(size.width - 48f, 48f)
            // Each particle's t is its clock time since its delay divided by its duration, clamped
            // to 0..1. Particles not yet started or already landed are skipped.
            particles.forEach { p ->
                val t = ((clock.value - p.delayMs) / p.durationMs).coerceIn(0f, 1f)
                if (t <= 0f || t >= 1f) return@forEach
                // Each particle starts at the canvas centre plus up to ±40 px of jitter on each
                // axis.
                val start = center + p.startJitter
                // sin(PI*t) is 0 at both ends and 1 at t=0.5. With arcHeight 200, a particle
                // mid-flight is 200 px above the straight path and 80 px to the side, with the
                // side alternating by index.
                val lift = sin(PI * t).toFloat()
                val x = start.x + (target.x - start.x) * t + p.curveSide * p.arcHeight * 0.4f * lift
                val y = start.y + (target.y - start.y) * t - p.arcHeight * lift
                drawCircle(BadgeGold, p.radius, Offset(x, y))
            }
        }
        // The total coin text stays centred over the canvas for the whole burst.
        Text("+${burst.coins} 金币", color = BadgeGold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    }
}

package com.bellerio.test

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.automirrored.outlined.ListAlt as OutlinedListAlt
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.outlined.AccountCircle as OutlinedAccountCircle
import androidx.compose.material.icons.outlined.Analytics as OutlinedAnalytics
import androidx.compose.material.icons.outlined.Timer as OutlinedTimer
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.bellerio.test.data.model.BottomNavItem
import com.bellerio.test.ui.components.AppBottomBar
import com.bellerio.test.ui.screens.AnalysisScreen
import com.bellerio.test.ui.screens.FocusScreen
import com.bellerio.test.ui.screens.ProfileScreen
import com.bellerio.test.ui.screens.TodoScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.BadgeViewModel
import com.bellerio.test.viewmodel.FocusViewModel
import com.bellerio.test.viewmodel.LeaderboardViewModel
import com.bellerio.test.viewmodel.StatsViewModel
import com.bellerio.test.viewmodel.StreakViewModel
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.viewmodel.UserViewModel

/**
 * The host owns selectedTabIndex, and this screen keeps the pager and that index in step.
 */
@Composable
fun MainScreen(
    todoViewModel: TodoViewModel,
    statsViewModel: StatsViewModel,
    leaderboardViewModel: LeaderboardViewModel,
    userViewModel: UserViewModel,
    focusViewModel: FocusViewModel,
    streakViewModel: StreakViewModel,
    badgeViewModel: BadgeViewModel,
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit,
    onNavigateToAuth: () -> Unit,
    onNavigateToProfileDetail: () -> Unit,
    onNavigateToHelp: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToVip: () -> Unit,
    onNavigateToMall: () -> Unit,
    onNavigateToShare: () -> Unit,
    onNavigateToBadges: () -> Unit,
    onNavigateToActivities: () -> Unit,
    onNavigateToStudyRoom: () -> Unit,
    onNavigateToTeam: () -> Unit,
    onNavigateToFriends: () -> Unit,
    friendUnread: Int,
    friendCount: Int?,
    activeBoostMultiplier: Double = 1.0
) {
    // The order of this list sets the tab indices 0 to 3. The refresh effects and the pager
    // branches below rely on the same numbering.
    val navItems = listOf(
        BottomNavItem(stringResource(R.string.nav_todo), Icons.AutoMirrored.Filled.ListAlt, Icons.AutoMirrored.Outlined.OutlinedListAlt),
        BottomNavItem(stringResource(R.string.nav_focus), Icons.Filled.Timer, Icons.Outlined.OutlinedTimer),
        BottomNavItem(stringResource(R.string.nav_analysis), Icons.Filled.Analytics, Icons.Outlined.OutlinedAnalytics),
        BottomNavItem(stringResource(R.string.nav_profile), Icons.Filled.AccountCircle, Icons.Outlined.OutlinedAccountCircle)
    )

    // There is one page per nav item, and the pager opens on the host's current tab.
    val pagerState = rememberPagerState(
        initialPage = selectedTabIndex,
        pageCount = { navItems.size }
    )

    // Sync pager with external selection events
    LaunchedEffect(selectedTabIndex) {
        // After a swipe, the host receives the settled page and passes it back here. The pager is
        // already on that page, so nothing scrolls again.
        if (pagerState.currentPage != selectedTabIndex) {
            // A jump of more than one page, such as from 0 to 3, snaps straight to the target; a
            // move to a neighbouring page, such as 1 to 2, animates. Animating a long jump would
            // scroll through every page in between.
            if (kotlin.math.abs(pagerState.currentPage - selectedTabIndex) > 1) {
                pagerState.scrollToPage(selectedTabIndex)
            } else {
                pagerState.animateScrollToPage(selectedTabIndex)
            }
        }
    }

    // Report settled page back to host state
    LaunchedEffect(pagerState.settledPage) {
        // settledPage changes only after scrolling stops, so a swipe reports one page, not every
        // page passed along the way. This also runs once on first composition with the initial
        // page.
        onTabSelected(pagerState.settledPage)
    }

    val currentUser = userViewModel.currentUser
    val currentUserId = currentUser?.id
    LaunchedEffect(selectedTabIndex, currentUserId) {
        if (selectedTabIndex == 0 || selectedTabIndex == 1) {
            // The user id may be null here, meaning no one is signed in.
            todoViewModel.refreshTodos(userId = currentUserId)
            if (currentUserId != null) {
                // The daily entry is claimed only for a signed-in user, and the user is reloaded
                // when the claim's callback runs.
                todoViewModel.claimDailyEntry {
                    userViewModel.refreshCurrentUser()
                }
            }
        }
    }

    // The profile tab reloads the user and the badge summary, and the badge counts come from that
    // summary.
    LaunchedEffect(selectedTabIndex, currentUserId) {
        if (selectedTabIndex == 3) {
            userViewModel.refreshCurrentUser()
            badgeViewModel.refreshSummary(currentUserId)
        }
    }

    // On the analysis tab, signed-in users get fresh stats and leaderboard data. Otherwise both
    // view models are cleared rather than refreshed.
    LaunchedEffect(selectedTabIndex, currentUserId) {
        if (selectedTabIndex == 2) {
            if (currentUserId != null) {
                statsViewModel.refresh()
                leaderboardViewModel.refresh()
            } else {
                statsViewModel.clear()
                leaderboardViewModel.clear()
            }
        }
    }

    Scaffold(
        bottomBar = {
            AppBottomBar(
                items = navItems,
                selectedTab = selectedTabIndex,
                onTabSelected = onTabSelected
            )
        }
    ) { paddingValues ->
        Box(modifier = Modifier.padding(paddingValues)) {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = true
            ) { page ->
                when (page) {
                    0 -> {
                        TodoScreen(
                            todoViewModel = todoViewModel,
                            onRefreshUser = { userViewModel.refreshCurrentUser() },
                            updateDailyDefaults = { max, since -> userViewModel.updateDailyDefaults(max, since) },
                            onNavigateToAuth = onNavigateToAuth,
                            onStartFocus = { todo ->
                                focusViewModel.setSelectedTodos(listOf(todo.id))
                                onTabSelected(1)
                            },
                            isVip = userViewModel.currentUser?.isActiveVip() == true,
                            currentUser = userViewModel.currentUser
                        )
                    }
                    1 -> {
                        FocusScreen(
                            focusViewModel = focusViewModel,
                            todoViewModel = todoViewModel,
                            userManager = userViewModel,
                            streakManager = streakViewModel,
                            onNavigateToAuth = { userViewModel.refreshCurrentUser() },
                            onNavigateToStudyRoom = onNavigateToStudyRoom,
                            onNavigateToTeam = onNavigateToTeam,
                            activeBoostMultiplier = activeBoostMultiplier
                        )
                    }
                    2 -> {
                        AnalysisScreen(
                            statsViewModel = statsViewModel,
                            leaderboardViewModel = leaderboardViewModel,
                            userId = currentUserId,
                            onRequireLogin = onNavigateToAuth,
                            onNavigateToStudyRoom = onNavigateToStudyRoom
                        )
                    }
                    3 -> {
                        ProfileScreen(
                            userViewModel = userViewModel,
                            onRequireLogin = onNavigateToAuth,
                            onNavigateToProfileDetail = onNavigateToProfileDetail,
                            onNavigateToHelp = onNavigateToHelp,
                            onNavigateToAbout = onNavigateToAbout,
                            onNavigateToSettings = onNavigateToSettings,
                            onNavigateToVip = onNavigateToVip,
                            onNavigateToMall = onNavigateToMall,
                            onNavigateToShare = onNavigateToShare,
                            onNavigateToBadges = onNavigateToBadges,
                            onNavigateToActivities = onNavigateToActivities,
                            onNavigateToFriends = onNavigateToFriends,
                            friendUnread = friendUnread,
                            friendCount = friendCount,
                            badgeUnlocked = badgeViewModel.overview?.summary?.unlocked,
                            badgeTotal = badgeViewModel.overview?.summary?.total
                        )
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    TestTheme {
    }
}

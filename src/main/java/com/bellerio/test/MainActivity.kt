/*
 * Hosts the whole app in one activity. It creates its view models through viewModels(), then
 * builds a Compose tree that shows either the four-tab main screen or one full-screen page, chosen
 * by a single AppScreen state value. Many LaunchedEffect blocks are keyed on the user id, the
 * selected tab or the sync flag, so data loads rerun whenever those values change. Dialogs are
 * stacked by priority: an active penalty hides the VIP notices, points notices and weekly report,
 * and each of those waits for the ones before it. A start tab can arrive in an Intent extra,
 * either at creation or through onNewIntent; it passes through pendingStartTab into selectedTab,
 * and MainScreen keeps its pager and that tab index in sync in both directions.
 */
package com.bellerio.test

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.bellerio.test.network.AppVersionDto
import com.bellerio.test.reminder.ReminderScheduler
import com.bellerio.test.ui.components.AppUpdateDialog
import com.bellerio.test.ui.components.LevelUpCelebrationDialog
import com.bellerio.test.ui.screens.AboutScreen
import com.bellerio.test.ui.screens.ActivityScreen
import com.bellerio.test.ui.screens.BadgeScreen
import com.bellerio.test.ui.screens.BanNoticeDialog
import com.bellerio.test.ui.screens.ChallengeScreen
import com.bellerio.test.ui.screens.ChatListScreen
import com.bellerio.test.ui.screens.ChatScreen
import com.bellerio.test.ui.screens.CostScreen
import com.bellerio.test.ui.screens.FriendsScreen
import com.bellerio.test.ui.screens.GiftVipScreen
import com.bellerio.test.ui.screens.HelpScreen
import com.bellerio.test.ui.screens.LoginRegisterScreen
import com.bellerio.test.ui.screens.MallScreen
import com.bellerio.test.ui.screens.MyItemsScreen
import com.bellerio.test.ui.screens.PointsNoticeDialog
import com.bellerio.test.ui.screens.ProfileDetailScreen
import com.bellerio.test.ui.screens.ReminderSettingsScreen
import com.bellerio.test.ui.screens.SettingsScreen
import com.bellerio.test.ui.screens.ShareVipScreen
import com.bellerio.test.ui.screens.StudyRoomLobbyScreen
import com.bellerio.test.ui.screens.StudyRoomScreen
import com.bellerio.test.ui.screens.TeamScreen
import com.bellerio.test.ui.screens.VipNoticeDialog
import com.bellerio.test.ui.screens.VipScreen
import com.bellerio.test.ui.screens.WeeklyReportDialog
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.L
import com.bellerio.test.utils.UpdateInstallReceiver
import com.bellerio.test.viewmodel.ActivityViewModel
import com.bellerio.test.viewmodel.AdViewModel
import com.bellerio.test.viewmodel.BadgeViewModel
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.ChallengeViewModel
import com.bellerio.test.viewmodel.ChatViewModel
import com.bellerio.test.viewmodel.FocusViewModel
import com.bellerio.test.viewmodel.FriendViewModel
import com.bellerio.test.viewmodel.HelpViewModel
import com.bellerio.test.viewmodel.LeaderboardViewModel
import com.bellerio.test.viewmodel.MallViewModel
import com.bellerio.test.viewmodel.PenaltyViewModel
import com.bellerio.test.viewmodel.PointsNoticeViewModel
import com.bellerio.test.viewmodel.StatsViewModel
import com.bellerio.test.viewmodel.StreakViewModel
import com.bellerio.test.viewmodel.StudyRoomViewModel
import com.bellerio.test.viewmodel.TeamViewModel
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.viewmodel.UserViewModel
import com.bellerio.test.viewmodel.VipNoticeViewModel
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import com.bellerio.test.data.model.BottomNavItem
import com.bellerio.test.ui.components.AppBottomBar
import com.bellerio.test.ui.screens.AnalysisScreen
import com.bellerio.test.ui.screens.FocusScreen
import com.bellerio.test.ui.screens.ProfileScreen
import com.bellerio.test.ui.screens.TodoScreen

/**
 * Owns every view model and the top-level navigation state. Child composables get the view models
 * as parameters, so each screen that receives the same view model sees the same instance and
 * state.
 */
class MainActivity : ComponentActivity() {
    /**
     * Each view model is created lazily on first access through viewModels(). It is scoped to this
     * activity and survives configuration changes, while the remember-based state in setContent
     * does not.
     */
    internal val todoViewModel: TodoViewModel by viewModels()
    internal val statsViewModel: StatsViewModel by viewModels()
    internal val leaderboardViewModel: LeaderboardViewModel by viewModels()
    internal val userViewModel: UserViewModel by viewModels()
    internal val focusViewModel: FocusViewModel by viewModels()
    internal val badgeViewModel: BadgeViewModel by viewModels()
    internal val activityViewModel: ActivityViewModel by viewModels()
    internal val adViewModel: AdViewModel by viewModels()
    internal val challengeViewModel: ChallengeViewModel by viewModels()
    internal val studyRoomViewModel: StudyRoomViewModel by viewModels()
    internal val friendViewModel: FriendViewModel by viewModels()
    internal val chatViewModel: ChatViewModel by viewModels()
    internal val penaltyViewModel: PenaltyViewModel by viewModels()
    internal val helpViewModel: HelpViewModel by viewModels()
    internal val vipNoticeViewModel: VipNoticeViewModel by viewModels()
    internal val pointsNoticeViewModel: PointsNoticeViewModel by viewModels()
    internal val mallViewModel: MallViewModel by viewModels()
    internal val boostViewModel: BoostViewModel by viewModels()
    internal val streakViewModel: StreakViewModel by viewModels()
    internal val teamViewModel: TeamViewModel by viewModels()

    /**
     * 启动 Intent 携带的目标标签,消费后置 -1;热启动经 onNewIntent 刷新。-1 = 走默认首页。
     */
    internal var pendingStartTab by mutableIntStateOf(-1)

    /**
     * The order is: clear the update notification, read the start tab, initialise ActivationStore,
     * then set the content. Everything before setContent finishes before any composable or effect
     * below runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 清掉通知中心里残留的更新通知
        getSystemService(NotificationManager::class.java)?.cancel(UpdateInstallReceiver.NOTIFY_ID)

        // 读取 Intent 带来的目标标签(冷启动)
        // A recreated activity skips it and keeps its saved tab.
        pendingStartTab = if (savedInstanceState != null) -1 else intent?.getIntExtra(EXTRA_START_TAB, -1) ?: -1

        // Called before setContent, so it has already run by the time any composable or
        // LaunchedEffect in the tree starts.
        ActivationStore.init(this)

        // Called before setContent, so the content can draw behind the system bars; the Scaffold
        // in MainScreen passes its padding down to the pager.
        enableEdgeToEdge()
        setContent {
            TestTheme {
                // The launcher is registered unconditionally during composition, as the Activity
                // Result API requires. Its result is only logged; nothing else depends on whether
                // permission was granted.
                val notifPermLauncher = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission()
                ) { granted -> L.d("POST_NOTIFICATIONS granted=$granted") }
                // Keyed on Unit, so it runs once each time this content enters composition,
                // including after the activity is recreated.
                LaunchedEffect(Unit) {
                    requestNotificationPermission(this@MainActivity, notifPermLauncher)
                }

                // 底部导航当前标签;rememberSaveable 让重建后不丢标签。冷启动时直接从 Intent 的标签开始,
                // 这样主页的首次翻页回报不会把它改回 0。
                val selectedTab = rememberSaveable { mutableIntStateOf(pendingStartTab.coerceAtLeast(0)) }

                // 当前所在业务页面
                val currentScreenState = remember { mutableStateOf<AppScreen>(AppScreen.Main) }
                // The state object is kept as well as the delegate because applyPendingStartTab
                // receives the object and can change the screen. currentScreen uses remember, not
                // rememberSaveable, so after recreation it starts again at Main while selectedTab
                // keeps its value.
                var currentScreen by currentScreenState

                // 进入「我的道具」前的来源页,返回时回到这里
                var previousScreen by remember { mutableStateOf<AppScreen>(AppScreen.Main) }

                // 应用 Intent 带来的目标标签,一次性消费
                LaunchedEffect(pendingStartTab) {
                    // Keyed on the value of pendingStartTab, so a write from onNewIntent restarts
                    // this effect. Example: an intent with start_tab = 2 sets the value to 2 and
                    // this runs with both state holders. Delivering the same tab twice reruns it
                    // only if the value changed in between, for example to -1.
                    applyPendingStartTab(this@MainActivity, selectedTab, currentScreenState)
                }

                LaunchedEffect(Unit) {
                    rescheduleReminders(this@MainActivity)
                }

                // 待办或连续天数变化后更新提醒所用的缓存并重排提醒
                LaunchedEffect(todoViewModel.todoList) {
                    updateReminderTodoCache(this@MainActivity)
                    rescheduleReminders(this@MainActivity)
                }
                LaunchedEffect(streakViewModel.streak) {
                    updateFocusCacheFromStreak(this@MainActivity)
                    rescheduleReminders(this@MainActivity)
                }

                // 专注计时服务的事件(每分钟结算、结束奖励)在应用运行时刷新今日分数与用户,奖励弹出提示
                LaunchedEffect(Unit) {
                    // The sound is loaded before event collection starts, because both steps share
                    // one coroutine and run one after the other. The coroutine lives as long as
                    // this composition.
                    ensureEnergySoundLoaded(this@MainActivity)
                    collectFocusTimerEvents(this@MainActivity)
                }

                // Read once per recomposition. Every effect below that tests currentUser sees the
                // value from the composition that launched it.
                val currentUser = userViewModel.currentUser

                // Holds the level to celebrate, or null when there is none.
                // checkLevelUpCelebration receives the state object. The dialog at the end of this
                // block shows while the value is non-null and sets it back to null on dismiss, and
                // the weekly report waits until it is null.
                val levelUpLevelState = remember { mutableStateOf<Int?>(null) }
                var levelUpLevel by levelUpLevelState

                // 被服务端踢下线:清登录态后弹一次提示
                val sessionExpired = userViewModel.sessionExpiredNotice
                // Reruns each time sessionExpiredNotice changes to a value that is not equal to
                // the previous one.
                LaunchedEffect(sessionExpired) {
                    showSessionExpiredNotice(this@MainActivity, sessionExpired)
                }
                // Both loads run once per composition, whether or not a user is logged in.
                LaunchedEffect(Unit) { friendViewModel.loadFriends() }
                // restoreActiveRoomOnLaunch can set activeRoomId, which decides whether the
                // StudyRoom page shows the lobby or the room.
                LaunchedEffect(Unit) { studyRoomViewModel.restoreActiveRoomOnLaunch() }

                // Reruns when the id, the level or the sync flag changes. Each run checks for a
                // level-up to celebrate (once the user is synced), and repeats the ad and activity
                // loads.
                LaunchedEffect(currentUser?.id, currentUser?.level, userViewModel.isUserSyncedFromServer) {
                    // currentUser is the value captured by this composition, so after a logout the
                    // id key becomes null and this run does nothing.
                    if (currentUser != null) {
                        // The state object is passed so that checkLevelUpCelebration can set the
                        // level that opens LevelUpCelebrationDialog.
                        checkLevelUpCelebration(this@MainActivity, currentUser, levelUpLevelState)
                        adViewModel.loadConfig()
                        activityViewModel.refresh(currentUser.id)
                    }
                }

                /**
                 * 切换到底部某个导航标签时,按标签拉取该页所需数据。
                 */
                LaunchedEffect(selectedTab.intValue, currentUser?.id) {
                    // Tab indices follow the order of navItems in MainScreen: 0 to-dos, 1 focus, 2
                    // analysis, 3 profile. Tabs 0 and 1 need nothing here.
                    val uid = currentUser?.id

                    when (selectedTab.intValue) {
                        // MainScreen also has its own per-tab effects, so both sets run on a
                        // switch. Example: a logged-in user opening tab 2 gets leaderboard refresh
                        // and refreshCurrentUser here, plus stats refresh and a second leaderboard
                        // refresh from MainScreen.
                        3 -> {
                            if (uid != null) {
                                activityViewModel.refresh(uid)
                                leaderboardViewModel.refresh()
                            }
                            // Called for guests too, with a null user and the selectedTab state.
                            refreshProfileOnTab(currentUser, this@MainActivity, selectedTab)
                        }
                        2 -> {
                            if (uid != null) {
                                leaderboardViewModel.refresh()
                                userViewModel.refreshCurrentUser()
                            }
                        }
                    }
                }

                // Guests skip all loading.
                LaunchedEffect(currentUser?.id) {
                    // Guests return early. On login, logout-then-login, or a first composition
                    // that already has a user, this loads the leaderboard, that user's to-dos and
                    // the stats, in that order.
                    if (currentUser == null) return@LaunchedEffect
                    leaderboardViewModel.refresh()
                    todoViewModel.refreshTodos(currentUser.id)
                    statsViewModel.refresh()
                }

                // 加成倍率(专注与自习室用)随登录用户刷新
                LaunchedEffect(currentUser?.id) {
                    // Receives the possibly null user; MainScreen and the study room read the
                    // result from boostViewModel.summary, defaulting the multiplier to 1.0.
                    refreshBoostOnUser(currentUser, this@MainActivity)
                }

                // Non-null while AppUpdateDialog is showing. checkStartupUpdate writes it through
                // the state object, and dismissing the dialog sets it back to null.
                val appVersionInfoState = remember { mutableStateOf<AppVersionDto?>(null) }
                var appVersionInfo by appVersionInfoState

                // This flag uses remember, not rememberSaveable, so it resets to false whenever
                // the activity is recreated. claimVersionReward receives the state object.
                val versionRewardClaimed = remember { mutableStateOf(false) }

                // Fetched once per composition. The dialog below shows only for a newer version.
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so the check repeats only when this content is composed
                    // again, for example after recreation.
                    checkStartupUpdate(this@MainActivity, appVersionInfoState)
                }

                // 用户数据同步完成后领取版本更新奖励
                LaunchedEffect(currentUser?.id, userViewModel.isUserSyncedFromServer) {
                    // Keyed on both the id and the sync flag, so a user who is logged in but not
                    // yet synced causes a second run once syncing finishes.
                    claimVersionReward(currentUser, this@MainActivity, versionRewardClaimed)
                }

                // Each branch draws one full page. The BackHandler inside a branch only intercepts
                // system back while that branch is composed. Main has none, so back on Main gets
                // the activity's default behaviour. Example: Reminder goes back to Settings, and
                // Settings goes back to Main.
                when (currentScreen) {
                    is AppScreen.Main -> {
                        // The tab index goes down as selectedTabIndex and comes back through
                        // onTabSelected, so the saveable selectedTab stays the single source of
                        // truth across recreation.
                        MainScreen(
                            todoViewModel = todoViewModel,
                            statsViewModel = statsViewModel,
                            leaderboardViewModel = leaderboardViewModel,
                            userViewModel = userViewModel,
                            focusViewModel = focusViewModel,
                            streakViewModel = streakViewModel,
                            badgeViewModel = badgeViewModel,
                            selectedTabIndex = selectedTab.intValue,
                            onTabSelected = { selectedTab.intValue = it },
                            onNavigateToAuth = { currentScreen = AppScreen.Auth },
                            onNavigateToProfileDetail = { currentScreen = AppScreen.ProfileDetail },
                            onNavigateToHelp = { currentScreen = AppScreen.Help },
                            onNavigateToAbout = { currentScreen = AppScreen.About },
                            onNavigateToSettings = { currentScreen = AppScreen.Settings },
                            onNavigateToVip = { currentScreen = AppScreen.Vip },
                            onNavigateToMall = { currentScreen = AppScreen.Mall },
                            onNavigateToShare = { currentScreen = AppScreen.Share },
                            onNavigateToBadges = { currentScreen = AppScreen.Badge },
                            onNavigateToActivities = { currentScreen = AppScreen.Activity },
                            onNavigateToStudyRoom = { currentScreen = AppScreen.StudyRoom },
                            onNavigateToTeam = { currentScreen = AppScreen.Team },
                            onNavigateToFriends = {
                                currentScreen = if (userViewModel.currentUser == null)
                                    AppScreen.Auth else AppScreen.Friends
                            },
                            onNavigateToCost = { currentScreen = AppScreen.Cost },
                            // 待处理好友请求数 + 好友数(未登录为 null)
                            friendUnread = friendViewModel.pendingRequestCount,
                            friendCount = if (userViewModel.currentUser != null)
                                friendViewModel.friends.size else null,
                            activeBoostMultiplier = boostViewModel.summary?.activeMultiplier ?: 1.0
                        )
                    }

                    is AppScreen.Auth -> {
                        // Every path into Auth returns to Main on back, whichever page opened it.
                        LoginRegisterScreen(
                            viewModel = userViewModel,
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.ProfileDetail -> {
                        // onOpenMyItems records ProfileDetail as the previous screen before
                        // switching, so back from MyItems returns here rather than to Main.
                        ProfileDetailScreen(
                            userViewModel = userViewModel,
                            boostViewModel = boostViewModel,
                            mallViewModel = mallViewModel,
                            onBack = { currentScreen = AppScreen.Main },
                            onOpenMyItems = { previousScreen = AppScreen.ProfileDetail; currentScreen = AppScreen.MyItems }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Help -> {
                        HelpScreen(
                            helpViewModel = helpViewModel,
                            isUserLoggedIn = currentUser != null,
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.About -> {
                        AboutScreen(
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Settings -> {
                        SettingsScreen(
                            onBack = { currentScreen = AppScreen.Main },
                            onNavigateToReminder = { currentScreen = AppScreen.Reminder }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Reminder -> {
                        // Reminder sits one level below Settings, so both its back paths lead to
                        // Settings.
                        ReminderSettingsScreen(
                            onBack = { currentScreen = AppScreen.Settings }
                        )
                        BackHandler { currentScreen = AppScreen.Settings }
                    }

                    is AppScreen.Vip -> {
                        VipScreen(
                            userViewModel = userViewModel,
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Mall -> {
                        // The == true comparison turns a missing user or a null flag into false,
                        // so guests are treated as non-VIP. coinBalance likewise falls back to 0.
                        val isVipSubscriber = userViewModel.currentUser?.isActiveVip == true
                        // A purchase refreshes the current user, so the coin balance passed here
                        // updates on the next recomposition.
                        MallScreen(
                            viewModel = mallViewModel,
                            coinBalance = userViewModel.currentUser?.coins ?: 0,
                            isVip = isVipSubscriber,
                            onBack = { currentScreen = AppScreen.Main },
                            onPurchased = { userViewModel.refreshCurrentUser() },
                            onOpenMyItems = { previousScreen = AppScreen.Mall; currentScreen = AppScreen.MyItems },
                            onNavigateToVip = { currentScreen = AppScreen.Vip }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.MyItems -> {
                        // MyItems is reached from ProfileDetail or Mall, each of which sets
                        // previousScreen first. Opening the Mall from MyItems does not change
                        // previousScreen, and back from the Mall always goes to Main.
                        val isVipSubscriberMi = userViewModel.currentUser?.isActiveVip == true
                        MyItemsScreen(
                            mallViewModel = mallViewModel,
                            boostViewModel = boostViewModel,
                            isVip = isVipSubscriberMi,
                            onBack = { currentScreen = previousScreen },
                            onNavigateToMall = { currentScreen = AppScreen.Mall },
                            onInventoryChanged = { userViewModel.refreshCurrentUser() }
                        )
                        BackHandler { currentScreen = previousScreen }
                    }

                    is AppScreen.Badge -> {
                        // The on-screen back and the system back both refresh the user before
                        // returning to Main.
                        BadgeScreen(
                            badgeViewModel = badgeViewModel,
                            userId = userViewModel.currentUser?.id,
                            onBack = {
                                // 返回主页并刷新用户数据
                                userViewModel.refreshCurrentUser()
                                currentScreen = AppScreen.Main
                            }
                        )
                        BackHandler {
                            userViewModel.refreshCurrentUser()
                            currentScreen = AppScreen.Main
                        }
                    }

                    is AppScreen.Activity -> {
                        // Activity leads to Challenge, and Challenge goes back to Activity rather
                        // than Main.
                        ActivityScreen(
                            activityViewModel = activityViewModel,
                            adViewModel = adViewModel,
                            userId = userViewModel.currentUser?.id,
                            onBack = { currentScreen = AppScreen.Main },
                            onNavigateToChallenge = { currentScreen = AppScreen.Challenge },
                            onNavigateToAuth = { currentScreen = AppScreen.Auth },
                            onRefreshCurrentUser = { userViewModel.refreshCurrentUser() }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Challenge -> {
                        // 后退 → 返回 Activity 页
                        ChallengeScreen(
                            challengeViewModel = challengeViewModel,
                            userId = userViewModel.currentUser?.id,
                            onBack = { currentScreen = AppScreen.Activity },
                            onNavigateToAuth = { currentScreen = AppScreen.Auth },
                            onRefreshCurrentUser = { userViewModel.refreshCurrentUser() }
                        )
                        BackHandler { currentScreen = AppScreen.Activity }
                    }

                    is AppScreen.Cost -> {
                        CostScreen(
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Share -> {
                        ShareVipScreen(
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.StudyRoom -> {
                        // 未进房 → 大厅;已进房 → 房内场景(StudyRoomScreen)
                        if (studyRoomViewModel.activeRoomId == null) {
                            // Chosen again on every recomposition. Once enterRoom or
                            // restoreActiveRoomOnLaunch makes activeRoomId non-null, the same
                            // AppScreen value renders the room instead of the lobby.
                            val studyVip = userViewModel.currentUser?.isActiveVip == true
                            StudyRoomLobbyScreen(
                                viewModel = studyRoomViewModel,
                                isVip = studyVip,
                                isLoggedIn = userViewModel.currentUser != null,
                                onBack = { currentScreen = AppScreen.Main },
                                onEntered = { /* activeRoomId 变非空 → 自动换入房内场景 */ },
                                onNavigateToAuth = { currentScreen = AppScreen.Auth },
                                onNavigateToVip = { currentScreen = AppScreen.Vip }
                            )
                            BackHandler { currentScreen = AppScreen.Main }
                        } else {
                            StudyRoomScreen(
                                viewModel = studyRoomViewModel,
                                friendViewModel = friendViewModel,
                                chatViewModel = chatViewModel,
                                currentUser = userViewModel.currentUser,
                                todoItems = todoViewModel.todoList,
                                onCompleteTodo = { item ->
                                    todoViewModel.completeTodo(item, { userViewModel.refreshCurrentUser() })
                                },
                                onSetFeedVisible = { },
                                studyMultiplier = boostViewModel.summary?.activeMultiplier ?: 1.0
                            )
                        }
                    }

                    is AppScreen.Team -> {
                        // hasUser only reflects whether a user object is present at this
                        // composition.
                        TeamScreen(
                            viewModel = teamViewModel,
                            hasUser = userViewModel.currentUser != null,
                            onBack = { currentScreen = AppScreen.Main }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Friends -> {
                        // Chat and GiftVip pages carry the friend's id, display name and avatar
                        // inside the AppScreen value itself, so nothing else needs to hold them.
                        FriendsScreen(
                            friendViewModel = friendViewModel,
                            onBack = { currentScreen = AppScreen.Main },
                            onChat = { f ->
                                currentScreen = AppScreen.Chat(f.userId, f.displayName, f.avatarUrl)
                            },
                            onOpenChatList = { currentScreen = AppScreen.ChatList },
                            onOpenRoom = { code ->
                                studyRoomViewModel.enterRoom(code)
                                currentScreen = AppScreen.StudyRoom
                            },
                            currentUserCoins = userViewModel.currentUser?.coins ?: 0,
                            onRefreshCurrentUser = { userViewModel.refreshCurrentUser() },
                            onGiftVip = { f ->
                                currentScreen = AppScreen.GiftVip(f.userId, f.displayName, f.avatarUrl)
                            }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.GiftVip -> {
                        // currentScreen is a delegated property, so Kotlin cannot smart-cast it
                        // inside the branch. The explicit cast matches the is-check this branch
                        // was entered on.
                        val gift = currentScreen as AppScreen.GiftVip
                        GiftVipScreen(
                            userViewModel = userViewModel,
                            friendId = gift.friendId,
                            friendName = gift.friendName,
                            friendAvatar = gift.friendAvatar,
                            onBack = { currentScreen = AppScreen.Friends }
                        )
                        BackHandler { currentScreen = AppScreen.Friends }
                    }

                    is AppScreen.ChatList -> {
                        // A conversation whose peer is null is ignored on tap, and the screen
                        // stays on ChatList.
                        ChatListScreen(
                            chatViewModel = chatViewModel,
                            onBack = { currentScreen = AppScreen.Main },
                            onOpenChat = { conv ->
                                conv.peer?.let {
                                    currentScreen = AppScreen.Chat(it.userId, it.displayName, it.avatarUrl)
                                }
                            }
                        )
                        BackHandler { currentScreen = AppScreen.Main }
                    }

                    is AppScreen.Chat -> {
                        // Back always goes to ChatList, including when the chat was opened from
                        // Friends.
                        val chat = currentScreen as AppScreen.Chat
                        ChatScreen(
                            viewModel = chatViewModel,
                            peerId = chat.peerId,
                            peerName = chat.peerName,
                            peerAvatar = chat.peerAvatar,
                            onBack = { currentScreen = AppScreen.ChatList },
                            onOpenRoom = { code ->
                                studyRoomViewModel.enterRoom(code)
                                currentScreen = AppScreen.StudyRoom
                            }
                        )
                        BackHandler { currentScreen = AppScreen.ChatList }
                    }
                }

                // === 服务端封禁响应 UI ===
                // 用户关闭或已提交申诉后本次不再弹出
                val penaltyNoticeHiddenState = remember { mutableStateOf(false) }
                // Set to true when the ban dialog is closed or an appeal is submitted. It uses
                // remember, so recreation resets it to false. loadPenaltyStatus receives the state
                // object.
                var penaltyNoticeHidden by penaltyNoticeHiddenState

                LaunchedEffect(currentUser?.id) {
                    // Reruns on every change of user id, including logout to null.
                    loadPenaltyStatus(this@MainActivity, currentUser, penaltyNoticeHiddenState)
                }

                // Reruns when either the submit notice or the submit error changes, so each new
                // result of an appeal is handled once.
                LaunchedEffect(penaltyViewModel.submitNotice, penaltyViewModel.submitError) {
                    showPenaltyNotice(this@MainActivity)
                }

                val penaltyStatus = penaltyViewModel.status
                // Example: hidden is false and status.hasActivePenalty is true, so the dialog
                // shows, and the VIP, points and weekly-report dialogs below are suppressed
                // because each checks !shouldBlock. The level-up and update dialogs do not check
                // it.
                val shouldBlock = !penaltyNoticeHidden && penaltyStatus != null && penaltyStatus.hasActivePenalty
                if (shouldBlock) {
                    // The arguments are the status, the submitting flag, the close callback, and
                    // the appeal callback as a trailing lambda.
                    BanNoticeDialog(
                        penaltyStatus,
                        penaltyViewModel.isSubmitting,
                        { penaltyNoticeHidden = true }
                    ) { content ->
                        penaltyViewModel.submitAppeal(content)
                        // Hidden is set right after submitAppeal is called, without waiting for
                        // its result; the outcome comes back through submitNotice or submitError.
                        penaltyNoticeHidden = true
                    }
                }

                // 回到前台时重排提醒,已登录则拉取通知
                val lifecycleOwner = LocalLifecycleOwner.current
                // Keyed on the user id, so the observer is replaced and its lambda captures the
                // current currentUser. onDispose removes the old observer, which prevents
                // duplicates. A newly added observer is brought up to the lifecycle's current
                // state, so re-registering while resumed delivers ON_RESUME at once.
                DisposableEffect(lifecycleOwner, currentUser?.id) {
                    val observer = LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_RESUME) {
                            ReminderScheduler.reschedule(this@MainActivity)
                            // Guests only get the reminder reschedule; notice loading needs a
                            // user.
                            if (currentUser != null) {
                                vipNoticeViewModel.loadNotices()
                                pointsNoticeViewModel.loadNotices()
                            }
                        }
                    }
                    lifecycleOwner.lifecycle.addObserver(observer)
                    onDispose {
                        lifecycleOwner.lifecycle.removeObserver(observer)
                    }
                }

                LaunchedEffect(currentUser?.id) {
                    // Runs on the first composition and on every user change. The ON_RESUME
                    // observer above covers returning to the foreground.
                    loadNoticesForUser(this@MainActivity, currentUser)
                }

                // VIP 通知弹窗:确认后回执并刷新用户信息
                if (!shouldBlock && vipNoticeViewModel.notices.isNotEmpty()) {
                    // VIP notices come first. Acknowledging clears them, which lets the points
                    // dialog, and after that the weekly report, take their turn.
                    VipNoticeDialog(
                        notices = vipNoticeViewModel.notices,
                        onDismiss = {
                            vipNoticeViewModel.acknowledge()
                            userViewModel.refreshCurrentUser()
                        }
                    )
                }

                // 积分通知弹窗:VIP 通知全部处理完后才显示
                if (!shouldBlock && vipNoticeViewModel.notices.isEmpty() &&
                    pointsNoticeViewModel.notices.isNotEmpty()
                ) {
                    // Dismissing also refreshes the user, so balances affected by the notices show
                    // their new values.
                    PointsNoticeDialog(
                        notices = pointsNoticeViewModel.notices,
                        onDismiss = {
                            pointsNoticeViewModel.acknowledge()
                            userViewModel.refreshCurrentUser()
                        }
                    )
                }

                // Runs for guests too: a guest's streak and report are cleared; a user's report shows
                // by itself on Sundays.
                LaunchedEffect(currentUser?.id) {
                    // Receives the possibly null user and runs again on every id change.
                    showWeeklyReportIfNeeded(this@MainActivity, currentUser)
                }

                // A message equal to the previous key does not restart the effect, so the same
                // text twice in a row is shown only once.
                LaunchedEffect(streakViewModel.message) {
                    streakViewModel.message?.let {
                        Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show()
                    }
                }

                // 周报弹窗:其他弹窗都不显示时才出现
                val weeklyReport = streakViewModel.report
                // Example: with no penalty, both notice lists empty and levelUpLevel null, the
                // report shows as soon as reportVisible is true and report is non-null. A pending
                // level-up delays it until that dialog is dismissed.
                if (!shouldBlock && vipNoticeViewModel.notices.isEmpty() &&
                    pointsNoticeViewModel.notices.isEmpty() && levelUpLevel == null &&
                    streakViewModel.reportVisible && weeklyReport != null
                ) {
                    WeeklyReportDialog(weeklyReport, currentUser?.nickname) {
                        // Passes the id, possibly null, and the application context rather than
                        // the activity.
                        streakViewModel.dismissReport(currentUser?.id, applicationContext)
                    }
                }

                // Shown whenever a level is set, independent of the penalty and notice dialogs.
                levelUpLevel?.let { level ->
                    LevelUpCelebrationDialog(
                        level = level,
                        onDismiss = { levelUpLevel = null }
                    )
                }

                // Shown whenever version info is set. Dismissing it clears the value for the rest
                // of this composition.
                appVersionInfo?.let { info ->
                    AppUpdateDialog(
                        info = info,
                        onDismiss = { appVersionInfo = null }
                    )
                }
            }
        }
    }

    /**
     * 热启动:更新 Intent 并缓存带过来的目标标签,由 Compose 中的 LaunchedEffect 应用。
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent makes getIntent return the new intent from here on; onCreate reads only the
        // original one.
        super.onNewIntent(intent)
        setIntent(intent)
        // pendingStartTab is Compose state, so this write outside composition restarts the
        // LaunchedEffect keyed on it. A missing extra gives -1.
        pendingStartTab = intent.getIntExtra(EXTRA_START_TAB, -1)
    }

    /**
     * The extra holds an int tab index in the 0 to 3 order of MainScreen's navItems; any other
     * value ends up as -1 or is passed through as is.
     */
    companion object {
        /** 冷/热启动 Intent 携带的目标底栏标签 extra key */
        const val EXTRA_START_TAB = "start_tab"
    }
}

/**
 * Draws the four main tabs as a horizontal pager under a bottom bar. It loads data per tab through
 * three effects keyed on the tab index and user id. The pager follows selectedTabIndex, and swipes
 * that finish on a page report back through onTabSelected.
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
    onNavigateToCost: () -> Unit,
    friendUnread: Int,
    friendCount: Int?,
    activeBoostMultiplier: Double = 1.0
) {
    // Rebuilt on each recomposition. The list order fixes the tab indices used across this file: 0
    // to-dos, 1 focus, 2 analysis, 3 profile.
    val navItems = listOf(
        BottomNavItem(stringResource(R.string.nav_todo), Icons.AutoMirrored.Filled.ListAlt, Icons.AutoMirrored.Outlined.OutlinedListAlt),
        BottomNavItem(stringResource(R.string.nav_focus), Icons.Filled.Timer, Icons.Outlined.OutlinedTimer),
        BottomNavItem(stringResource(R.string.nav_analysis), Icons.Filled.Analytics, Icons.Outlined.OutlinedAnalytics),
        BottomNavItem(stringResource(R.string.nav_profile), Icons.Filled.AccountCircle, Icons.Outlined.OutlinedAccountCircle)
    )

    // initialPage is used only when the state is first created, which is how a start tab taken
    // from the Intent opens on the right page without any scrolling.
    val pagerState = rememberPagerState(
        initialPage = selectedTabIndex,
        pageCount = { navItems.size }
    )

    // Sync pager with external selection events
    LaunchedEffect(selectedTabIndex) {
        // When the page already matches, nothing happens. This stops the report-back effect below
        // from starting an endless loop.
        if (pagerState.currentPage != selectedTabIndex) {
            // Jumps of more than one page skip the animation. Example: 0 to 3 has a distance of 3
            // and jumps straight there, while 1 to 2 has a distance of 1 and animates.
            if (kotlin.math.abs(pagerState.currentPage - selectedTabIndex) > 1) {
                pagerState.scrollToPage(selectedTabIndex)
            } else {
                pagerState.animateScrollToPage(selectedTabIndex)
            }
        }
    }

    // Report settled page back to host state
    LaunchedEffect(pagerState.settledPage) {
        // Also fires on first composition with the initial page. A swipe settles, reports the new
        // index, the host state changes, and the sync effect above finds them equal and does
        // nothing.
        onTabSelected(pagerState.settledPage)
    }

    val currentUser = userViewModel.currentUser
    val currentUserId = currentUser?.id
    LaunchedEffect(selectedTabIndex, currentUserId) {
        // The to-do and focus tabs both reload to-dos, guests included with a null id. Moving
        // between tabs 0 and 1 changes the key, so it runs again.
        if (selectedTabIndex == 0 || selectedTabIndex == 1) {
            todoViewModel.refreshTodos(userId = currentUserId)
            if (currentUserId != null) {
                // Only logged-in users claim the daily entry, and the callback refreshes the user
                // afterwards.
                todoViewModel.claimDailyEntry {
                    userViewModel.refreshCurrentUser()
                }
            }
        }
    }

    LaunchedEffect(selectedTabIndex, currentUserId) {
        // The profile tab refreshes the user and the badge summary, passing a null id for guests.
        if (selectedTabIndex == 3) {
            userViewModel.refreshCurrentUser()
            badgeViewModel.refreshSummary(currentUserId)
        }
    }

    LaunchedEffect(selectedTabIndex, currentUserId) {
        // The analysis tab refreshes stats and the leaderboard for a user and clears both for a
        // guest, so no data from a previous user stays on screen.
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

    // The bar's taps go straight to onTabSelected, and the pager then follows through the sync
    // effect. The padding is applied to the Box so the pager does not sit under the bar.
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
            // Swiping is allowed, so the page can change without a bar tap and reaches the host
            // through settledPage.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize(),
                userScrollEnabled = true
            ) { page ->
                when (page) {
                    0 -> {
                        // Starting focus on a to-do selects only that to-do and moves to tab 1
                        // through the host state; the sync effect then animates the pager from 0
                        // to 1.
                        TodoScreen(
                            todoViewModel = todoViewModel,
                            onRefreshUser = { userViewModel.refreshCurrentUser() },
                            updateDailyDefaults = { max, since -> userViewModel.updateDailyDefaults(max, since) },
                            onNavigateToAuth = onNavigateToAuth,
                            onStartFocus = { todo ->
                                focusViewModel.setSelectedTodos(listOf(todo.id))
                                onTabSelected(1)
                            },
                            isVip = userViewModel.currentUser?.isActiveVip == true,
                            currentUser = userViewModel.currentUser
                        )
                    }
                    1 -> {
                        // Receives the boost multiplier the activity computed, which is 1.0 when
                        // there is no summary.
                        FocusScreen(
                            focusViewModel = focusViewModel,
                            todoViewModel = todoViewModel,
                            userViewModel = userViewModel,
                            streakViewModel = streakViewModel,
                            onNavigateToAuth = onNavigateToAuth,
                            onNavigateToStudyRoom = onNavigateToStudyRoom,
                            onNavigateToTeam = onNavigateToTeam,
                            activeBoostMultiplier = activeBoostMultiplier
                        )
                    }
                    2 -> {
                        // Guests see this page with a null userId, and the tab-2 effect has
                        // cleared the stats and leaderboard for them.
                        AnalysisScreen(
                            statsViewModel = statsViewModel,
                            leaderboardViewModel = leaderboardViewModel,
                            userId = currentUserId,
                            onRequireLogin = onNavigateToAuth,
                            onNavigateToStudyRoom = onNavigateToStudyRoom
                        )
                    }
                    3 -> {
                        // The badge counts stay null until badgeViewModel.overview is loaded,
                        // which the tab-3 effect starts through refreshSummary.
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
                            onNavigateToCost = onNavigateToCost,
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

/**
 * The preview renders only the theme with empty content.
 */
@Preview(showBackground = true)
@Composable
fun MainScreenPreview() {
    TestTheme {
    }
}

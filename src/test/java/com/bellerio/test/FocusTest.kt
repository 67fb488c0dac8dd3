/*
 * Exercises the Focus tab end to end. FocusViewModel starts, pauses, resumes and stops sessions;
 * that creates and closes FocusRec entries in the backend and queues commands for
 * FocusTimerService. runServiceCommands delivers the queued intents, in order, to one Robolectric
 * service instance, which then updates its notification and the shared FocusTimerState. Some tests
 * start a session directly through the backend and FocusTimerState.begin. Others click through
 * FocusScreen. tearDown destroys the activity, clears the timer state, destroys the service and
 * signs out, so no session carries over into the next test.
 */
package com.bellerio.test

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.FocusRec
import backend.SeatRec
import backend.TestServer
import backend.TodoRec
import backend.now
import backend.studyRooms
import com.bellerio.test.service.FocusTimerService
import com.bellerio.test.service.FocusTimerState
import com.bellerio.test.ui.screens.FocusScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.FocusViewModel
import com.bellerio.test.viewmodel.StreakViewModel
import com.bellerio.test.viewmodel.TodoViewModel
import com.bellerio.test.viewmodel.UserViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * The Focus tab: FocusViewModel, FocusTimerService (run by Robolectric as Android would run the
 * commands the app sends it) and FocusScreen, against the stand-in backend.
 */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class FocusTest {
    /**
     * Getters, so each read reaches the current backend state and application.
     */
    private val state get() = TestServer.backend.state
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created by the first queued command and then reused, so every later command reaches the same
     * instance.
     */
    private var service: ServiceController<FocusTimerService>? = null
    /**
     * Raised before each startCommand, so every command gets a new, increasing start id.
     */
    private var startId = 0
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    /**
     * Records, in order, which navigation callbacks FocusScreen invoked.
     */
    private val opened = mutableListOf<String>()

    @After
    fun tearDown() {
        // The ?. calls skip whatever the test never created, such as the service in tests that
        // only show the screen.
        controller?.pause()?.stop()?.destroy()
        FocusTimerState.clear()
        service?.destroy()
        TestAccounts.signOut()
    }

    /** Runs the commands the app sent to FocusTimerService on one service instance. */
    private fun runServiceCommands() {
        // Repeats until Robolectric's queue of started service intents is empty; each service
        // start the app makes adds one intent.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            // The intent that creates the service is also delivered as its first command on the
            // next line.
            val running = service ?: Robolectric.buildService(FocusTimerService::class.java, intent).create().also { service = it }
            running.withIntent(intent).startCommand(0, ++startId)
        }
    }

    private fun signedIn(prefix: String) = TestAccounts.create(prefix).also { TestAccounts.signIn(it) }

    private fun todo(account: TestAccount, title: String, score: Int = 1) =
        TodoRec(id = state.newId().toInt(), userId = account.id, title = title, score = score)
            .also { synchronized(TestServer.backend) { state.todos += it } }

    private fun sessions(account: TestAccount) = synchronized(TestServer.backend) { state.focus.filter { it.userId == account.id } }

    /** A session the stand-in and the timer both see as started [minutesAgo] minutes ago. */
    private fun runningSession(account: TestAccount, minutesAgo: Long, target: Int): FocusRec {
        // The backend's clock is moved back minutesAgo minutes for the start time.
        val rec = FocusRec(state.newId(), account.id, "", now().minusMinutes(minutesAgo), target)
        synchronized(TestServer.backend) { state.focus += rec }
        // The timer's start is moved back by the same minutes in wall-clock millis, so both sides
        // agree on the elapsed time; a target of 0 means count-up.
        FocusTimerState.begin(rec.id, target, 1, emptyList(), target == 0, System.currentTimeMillis() - minutesAgo * 60_000)
        FocusTimerService.start(app)
        runServiceCommands()
        return rec
    }

    private fun notificationTitles(): List<String?> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test
    fun startPauseResumeAndStopRunThroughTheService() {
        val account = signedIn("focus")
        val linked = todo(account, "读论文")
        val vm = FocusViewModel()
        val finished = mutableListOf<Pair<List<Int>, Boolean>>()
        vm.onFocusFinished = { ids, _, auto -> finished += ids to auto }
        vm.setSelectedTodos(listOf(linked.id))
        vm.start()
        UiProbe.waitUntil(message = "started") { vm.isRunning }
        val rec = sessions(account).single()
        assertEquals(linked.id.toString(), rec.todoIds)
        // 1500 seconds is the default 25-minute target, since no duration was set on this view
        // model.
        assertEquals(1500, rec.targetSeconds)
        runServiceCommands()
        // Reads the title of the service's latest foreground notification, used to follow its
        // state across commands.
        fun foregroundTitle() = shadowOf(service!!.get()).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE)
        assertEquals("专注中", foregroundTitle())

        vm.pause()
        runServiceCommands()
        assertTrue(vm.isPaused && FocusTimerState.isPaused)
        assertEquals("已暂停", foregroundTitle())
        vm.resume()
        runServiceCommands()
        assertTrue(vm.isRunning && FocusTimerState.isRunning)

        vm.stop()
        runServiceCommands()
        // The finish callback gets the linked ids and false for auto, because the stop was manual.
        UiProbe.waitUntil(message = "stopped") { finished.isNotEmpty() && rec.endTime != null }
        assertEquals(listOf(listOf(linked.id) to false), finished)
        assertFalse(vm.isActive)

        // A stop after the session ended is not sent, and the service finishes a session only once.
        vm.stop()
        // The second stop sends no intent, since the view model no longer has a session.
        assertNull(shadowOf(app).nextStartedService)
        // A stop sent straight to the service after the end must not run the finish callback a
        // second time.
        FocusTimerService.sendAction(app, FocusTimerService.ACTION_STOP)
        runServiceCommands()
        // settle gives any late callback time to arrive before the count is checked.
        UiProbe.settle(300)
        assertEquals(1, finished.size)

        // A pause that reaches a new service after the end still enters the foreground before it stops.
        FocusTimerService.sendAction(app, FocusTimerService.ACTION_PAUSE)
        // This instance is separate from service and has no session to run; it must still show a
        // foreground notification and then stop itself.
        val late = Robolectric.buildService(FocusTimerService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertNotNull(shadowOf(late.get()).lastForegroundNotification)
        assertTrue(shadowOf(late.get()).isStoppedBySelf)
        late.destroy()
    }

    @Test
    fun ticksSettleFullSlotsAndAReachedCountdownEarnsItsBonus() {
        val account = signedIn("tick")
        val vm = FocusViewModel()
        var minute: Pair<Int, Int>? = null
        var bonus: Pair<Int, Int>? = null
        // Records the points gained and the current score after them.
        vm.onMinuteEarned = { score, gained -> minute = gained to score.currentScore }
        vm.onFocusBonus = { points, score -> bonus = points to score.currentScore }

        // Count-up, 6 minutes in: one 5-minute slot of 5 points; no bonus at its stop.
        val countUp = runningSession(account, minutesAgo = 6, target = 0)
        UiProbe.waitUntil(message = "slot") { minute != null }
        // Six minutes fill one 5-minute slot worth 5 points, and the score goes from 0 to 5; the
        // sixth minute is not yet a full slot.
        assertEquals(5 to 5, minute)
        vm.stop()
        runServiceCommands()
        UiProbe.waitUntil(message = "count-up stopped") { countUp.endTime != null }
        UiProbe.settle(300)
        // A count-up session earns no bonus when it stops.
        assertNull(bonus)

        // A 10-minute countdown started 11 minutes ago finishes by itself: 10 points and a bonus of 2.
        val countdown = runningSession(account, minutesAgo = 11, target = 600)
        UiProbe.waitUntil(message = "bonus") { bonus != null }
        // Ten minutes settle two slots for 10 points (score 5 + 10 = 15); the reached countdown
        // then adds a bonus of 2, giving 17.
        assertEquals(2 to 17, bonus)
        assertEquals(10, countdown.earnedScore)
        // The countdown ending by itself also posts a notification titled 专注完成.
        assertTrue("专注完成" in notificationTitles())
    }

    @Test
    fun aSavedZeroMeansCountUpAndARefusedStartStartsNothing() {
        val account = signedIn("settings")
        val vm = FocusViewModel()
        // A saved 0 switches to count-up with duration 0; below, 2700 switches back to a 45-minute
        // countdown.
        vm.syncDefaults(account.appUser.copy(focusDurationSeconds = 0))
        assertTrue(vm.countUp)
        assertEquals(0, vm.focusDurationSeconds)
        vm.syncDefaults(account.appUser.copy(focusDurationSeconds = 2700))
        assertFalse(vm.countUp)
        assertEquals(2700, vm.focusDurationSeconds)

        // The stand-in refuses a todo that is not (or no longer) the user's.
        vm.setSelectedTodos(listOf(-1))
        vm.start()
        UiProbe.waitUntil(message = "refused") { vm.startError != null }
        assertEquals("关联的待办不存在", vm.startError)
        // A refused start leaves no timer state, sends no service command and stores no session.
        assertFalse(FocusTimerState.isActive)
        assertNull(shadowOf(app).nextStartedService)
        assertTrue(sessions(account).isEmpty())

        // While a session runs, new settings change only its target and mode.
        FocusTimerState.begin(1L, 1500, 1, emptyList())
        // With a session running, 0 switches the running timer and the view model to count-up.
        vm.applySettings(0)
        assertTrue(FocusTimerState.countUp && vm.countUp)
        // 45 * 60 = 2700 becomes both the running target and the view model's duration.
        vm.applySettings(45 * 60)
        assertEquals(2700, FocusTimerState.targetSeconds)
        assertEquals(2700, vm.focusDurationSeconds)
    }

    // ===== FocusScreen =====

    private class Screen(val focus: FocusViewModel, val todos: TodoViewModel, val user: UserViewModel, val streak: StreakViewModel)

    private fun showScreen(account: TestAccount?): Pair<Screen, ComponentActivity> {
        val user = UserViewModel()
        /**
         * When signed in, waits for the user to sync from the server, so the screen sees the
         * account; when signed out, there is nothing to wait for.
         */
        if (account != null) UiProbe.waitUntil(message = "session") { user.isUserSyncedFromServer }
        val screen = Screen(FocusViewModel(), TodoViewModel().apply { refreshTodos(account?.id?.toString()) }, user, StreakViewModel())
        /**
         * Kept in controller so tearDown can destroy this activity.
         */
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent {
            TestTheme {
                FocusScreen(
                    screen.focus, screen.todos, screen.user, screen.streak,
                    onNavigateToAuth = { opened += "login" },
                    onNavigateToStudyRoom = { opened += "room" },
                    onNavigateToTeam = { opened += "team" },
                    activeBoostMultiplier = 1.0
                )
            }
        }
        UiProbe.idle()
        return screen to activity
    }

    @Test
    fun screenSetsTheDurationLinksATodoAndFinishesWithTheSummary() {
        val account = signedIn("screen")
        val linked = todo(account, "背单词", score = 3)
        val (screen, activity) = showScreen(account)
        fun texts() = UiProbe.texts(activity)
        // 25:00 is the default countdown shown before any setting is saved.
        UiProbe.waitUntil(message = "screen") { "25:00" in texts() && screen.todos.todoList.isNotEmpty() }

        // The time picker saves the duration as the user's focus setting.
        UiProbe.click(activity, "点击设置时长")
        // Picking 26 saves 26 * 60 = 1560 seconds as the account's focus duration.
        UiProbe.click(activity, "26")
        UiProbe.click(activity, "确定")
        UiProbe.waitUntil(message = "saved") { account.rec.focusDurationSeconds == 26 * 60 && "26:00" in texts() }

        UiProbe.click(activity, "选择要专注的待办（可选）")
        UiProbe.click(activity, "背单词")
        UiProbe.click(activity, "确定")
        assertEquals(listOf(linked.id), screen.focus.selectedTodoIds)

        UiProbe.click(activity, "开始专注")
        UiProbe.waitUntil(message = "running") { screen.focus.isRunning && "专注中，保持节奏" in texts() }
        // The new session takes the saved 26-minute target.
        assertEquals(26 * 60, sessions(account).single().targetSeconds)
        // Delivers the start command so the service is running before the stop is sent.
        runServiceCommands()

        UiProbe.click(activity, "结束专注")
        runServiceCommands()
        UiProbe.waitUntil(message = "finish dialog") { "勾选本次已完成的待办" in texts() }
        UiProbe.click(activity, "确定")
        UiProbe.waitUntil(message = "summary") { linked.isCompleted && "专注小结" in texts() }
        assertTrue("本次关联 1 项待办" in texts())
        assertTrue(sessions(account).single().endTime != null)

        // Tapping 专注完成 in the summary opens a share chooser and closes the summary.
        UiProbe.click(activity, "专注完成")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertFalse("专注小结" in texts())
    }

    @Test
    fun screenShowsRecordsCountsStreakAndEntries() {
        val account = signedIn("records")
        synchronized(TestServer.backend) {
            // A finished 25-minute session worth 25 points plus a bonus of 5.
            state.focus += FocusRec(state.newId(), account.id, "", now(), 1500, now(), 1500, earnedScore = 25, bonusScore = 5)
            // An unfinished study-room sitting of 600 seconds; together with the first session it
            // makes 2 records and 25 + 10 = 35 minutes.
            val sitting = FocusRec(state.newId(), account.id, "", now(), 0, null, 600, type = "study_room", roomName = "晨读室")
            state.focus += sitting
            // The seat in the first room makes the sitting count as studying now.
            state.studyRooms.seats += SeatRec(state.studyRooms.rooms.first().id, account.id, 1, emptyList(), sitting, 0)
            // Someone else focusing right now.
            state.focus += FocusRec(state.newId(), TestAccounts.create("other").id, "", now(), 1500)
        }
        val (screen, activity) = showScreen(account)
        fun texts() = UiProbe.texts(activity)
        UiProbe.waitUntil(message = "counts") {
            // Only a positive count is required, since the backend state is shared by every test
            // in the JVM and others may be focusing.
            texts().any { Regex("[1-9]\\d* 人正在专注").matches(it) } && texts().any { Regex("[1-9]\\d* 人正在自习").matches(it) }
        }

        UiProbe.click(activity, "专注记录")
        UiProbe.waitUntil(message = "records") { "共 2 次 · 35 分钟" in texts() }
        // "进行中" belongs to the unfinished sitting, and "奖励 5 积分" to the bonus of the finished
        // session.
        listOf("奖励 5 积分", "时长 25 分钟", "晨读室 · 学习 10 分钟", "进行中", "+25 积分").forEach { assertTrue(it, it in texts()) }
        UiProbe.click(activity, "关闭")

        // Today's finished session gives a streak of one day.
        UiProbe.waitUntil(message = "streak") { screen.streak.streak != null && "连续 1 天" in texts() }
        UiProbe.click(activity, "连续 1 天")
        assertTrue("连续自习火苗 🔥" in texts())
        UiProbe.click(activity, "知道了")

        UiProbe.click(activity, "线上自习室")
        UiProbe.click(activity, "组队自习挑战")
        // The room and team entries only invoke their callbacks, in the order clicked.
        assertEquals(listOf("room", "team"), opened)
    }

    @Test
    fun startingSignedOutAsksToSignInAndStartsNothing() {
        // Without an account the screen is shown without waiting for a user sync.
        val (_, activity) = showScreen(null)
        UiProbe.click(activity, "开始专注")
        // Starting while signed out shows a toast and invokes only the login callback.
        assertEquals("登录后开始专注", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("login"), opened)
        assertFalse(FocusTimerState.isActive)
        assertNull(shadowOf(app).nextStartedService)
    }
}

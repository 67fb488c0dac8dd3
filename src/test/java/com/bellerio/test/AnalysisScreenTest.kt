/*
 * Tests the analysis tab: the stats report with its day, month, year and total groups, today's
 * realtime board, the leaderboard by period and metric with the user's own rank, the guest
 * prompts, and the retry after a failed load. Data goes straight into the TestServer backend's
 * State through seed, which holds the backend lock. show hosts AnalysisScreen in a tall window
 * with counting callbacks. Because Robolectric never draws, every read or click goes through
 * settle, which forces Compose's pending layout first.
 */
package com.bellerio.test

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import backend.FocusRec
import backend.PointEntry
import backend.State
import backend.TestServer
import backend.TodoRec
import backend.now
import backend.today
import com.bellerio.test.ui.screens.AnalysisScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.LeaderboardViewModel
import com.bellerio.test.viewmodel.StatsViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The analysis tab against the stand-in: stats report and realtime board, leaderboard, guest and retry. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class AnalysisScreenTest {
    /**
     * JUnit builds a new test object for each test, so these view models and counters start fresh
     * every time.
     */
    private val stats = StatsViewModel()
    private val board = LeaderboardViewModel()
    private var loginAsked = 0
    private var roomOpened = 0

    @After
    fun tearDown() = TestAccounts.signOut()

    /**
     * Returns the block's value, so a test can also take data out, such as a newly issued token.
     */
    private fun <T> seed(block: State.() -> T): T = synchronized(TestServer.backend) { TestServer.backend.state.block() }

    private fun State.todo(user: TestAccount, daysAgo: Long, done: Boolean) {
        todos += TodoRec(newId().toInt(), user.id, "t", dueDate = today().minusDays(daysAgo), isCompleted = done,
            completedAt = if (done) now().minusDays(daysAgo) else null)
    }

    /**
     * Records a session at the current time; elapsedSeconds carries the seconds counted by the
     * stats, and type lets a study-room session be seeded.
     */
    private fun State.focused(user: TestAccount, seconds: Int, type: String = "focus") {
        focus += FocusRec(newId(), user.id, "", now(), 1500, elapsedSeconds = seconds, type = type)
    }

    private fun show(userId: String?): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TestTheme {
                AnalysisScreen(stats, board, userId, onRequireLogin = { loginAsked++ }, onNavigateToStudyRoom = { roomOpened++ })
            }
        }
        UiProbe.idle()
        return activity
    }

    /**
     * Robolectric never draws, and Compose runs a layout that needs no new window size only when it
     * draws (a list that replaces a placeholder): run it before reading or clicking.
     */
    private fun settle(activity: ComponentActivity) {
        // Collects every Compose root in the view tree, recursing through each ViewGroup's
        // children.
        fun roots(v: View): List<ViewRootForTest> = listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        UiProbe.idle()
    }

    /**
     * Forces layout first, so the texts include lists that only appear after a layout pass.
     */
    private fun texts(activity: ComponentActivity): List<String> = settle(activity).let { UiProbe.texts(activity) }

    private fun click(activity: ComponentActivity, text: String) {
        settle(activity)
        UiProbe.click(activity, text)
    }

    /** Tapping a tab animates the pager, which needs the clock to move. */
    private fun openRankTab(activity: ComponentActivity) {
        click(activity, "排行榜")
        // 20 steps of 50 ms give the pager one second of looper time to finish its animation.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
    }

    @Test
    fun statsPageShowsTheReportGroupsAndTodaysRealtimeBoard() {
        val me = TestAccounts.create("stats")
        val other = TestAccounts.create("stats")
        seed {
            todo(me, 0, done = true)
            todo(me, 0, done = false)
            // 400 days back falls outside the day and month groups and counts only in the total.
            todo(me, 400, done = true) // 只在累计里
            todo(other, 0, done = true)
            addPoints(me.rec, 30, "test")
            focused(me, 1500)
            focused(me, 600, type = "study_room")
        }
        TestAccounts.signIn(me)
        val activity = show(me.id.toString())
        // Loads explicitly instead of relying on the screen; the wait also needs isLoading false,
        // so the report is final.
        stats.refresh()
        UiProbe.waitUntil(message = "stats") { stats.report != null && !stats.isLoading }

        val groups = stats.report!!.groups.associateBy { it.type }
        assertEquals(listOf("day", "month", "year", "total"), stats.report!!.groups.map { it.type })
        val day = groups.getValue("day")
        // The day group holds 30 daily points ending with today.
        assertEquals(30, day.series.size)
        assertEquals(today().toString(), day.series.last().periodStart)
        assertEquals(listOf(2, 1, 30, 2100, 2), day.summary!!.let { listOf(it.todoTotal, it.todoCompleted, it.earnedScore, it.focusSeconds, it.focusSessions) })
        assertEquals(2, groups.getValue("month").summary!!.todoTotal)
        assertEquals(3, groups.getValue("total").summary!!.todoTotal)
        assertEquals(listOf(2), stats.realtime.map { it.todoTotal })

        val texts = texts(activity)
        // "1/2" is done over total, 35 is 2100 seconds in minutes, 50% is one of two done, and 30
        // is today's points and the chart's highest value.
        assertTrue(texts.toString(), texts.containsAll(listOf("今日实时", "1/2", "35", "30", "50%", "图表按时间顺序展示每一段的数据", "最高 30")))
        click(activity, "累计")
        assertTrue(texts(activity).containsAll(listOf("2/3", "累计数据统计自注册以来的全部记录")))
    }

    @Test
    fun leaderboardRanksAccountsByPeriodAndMetricWithMyRank() {
        val first = TestAccounts.create("rankA")
        val me = TestAccounts.create("rankB")
        val yesterday = today().minusDays(1)
        seed {
            // Yesterday's point totals, far above anything other tests seed, put these two
            // accounts next to each other with first one point above me.
            ledger += PointEntry(first.id, yesterday, 1_000_002, "test")
            ledger += PointEntry(me.id, yesterday, 1_000_001, "test")
            // 360000 seconds is 100 hours for me against 1 hour for first, which reverses their
            // order on today's focus board.
            focused(me, 360_000)
            focused(first, 3_600)
        }
        TestAccounts.signIn(me)
        val activity = show(me.id.toString())
        openRankTab(activity)
        board.refresh()
        UiProbe.waitUntil(message = "board") { board.data != null }

        // 默认：昨日积分榜，前一名在我之上
        val ids = board.data!!.entries.map { it.userId!!.toInt() }
        // Ranks are 1-based, so the rank is the position in the list plus one; the message prints
        // the ids and board data if the order is wrong.
        assertEquals("$ids ${first.id} ${me.id} ${board.data}", ids.indexOf(first.id), ids.indexOf(me.id) - 1)
        assertEquals(ids.indexOf(me.id) + 1, board.data!!.myRank!!.rank)
        assertEquals(1_000_001, board.data!!.myRank!!.value)
        assertTrue(texts(activity).containsAll(listOf("我的排名", "第 ${ids.indexOf(me.id) + 1} 名", me.rec.nickname, "我", "1000001")))

        click(activity, "今日")
        click(activity, "专注时长")
        // Switching period and metric starts a new load; waiting on the board's metric makes sure
        // the answer for focus has arrived.
        UiProbe.waitUntil(message = "focus board") { board.data?.board?.metric == "focus" }
        assertEquals("today", board.data!!.board!!.type)
        val focusIds = board.data!!.entries.map { it.userId!!.toInt() }
        assertTrue(focusIds.indexOf(me.id) < focusIds.indexOf(first.id))
        // 360000 seconds shown as 100 hours.
        assertTrue(texts(activity).contains("100 小时"))

        // 完成待办：两人今天都没有完成，不上榜
        click(activity, "完成待办")
        UiProbe.waitUntil(message = "todo board") { board.data?.board?.metric == "todo_completed" }
        assertNull(board.data!!.myRank!!.rank)
        assertTrue(texts(activity).contains("未上榜"))
    }

    @Test
    fun guestSeesTheLoginPromptsAndTheStudyRoomEntryWithoutARequest() {
        // With no session and a null user id, both tabs show login prompts, and the final check
        // proves neither view model sent a request.
        TestAccounts.signOut()
        val activity = show(null)
        val texts = texts(activity)
        assertTrue(texts.contains("登录后查看数据分析"))
        assertTrue(!texts.contains("刷新"))
        click(activity, "去登录")
        click(activity, "自习室")
        openRankTab(activity)
        assertTrue(texts(activity).contains("登录后查看排行榜"))
        // One login prompt and one study-room open, each counted once by its callback.
        assertEquals(1 to 1, loginAsked to roomOpened)
        assertTrue(stats.report == null && !stats.isLoading && board.data == null && !board.isLoading)
    }

    @Test
    fun failedLoadShowsRetryAndRetryAndRefreshLoadAgain() {
        val me = TestAccounts.create("retry")
        TestAccounts.signIn(me)
        // Revoked before the screen loads, so the first stats request fails as an expired session.
        seed { revokeTokens(me.rec) }
        val activity = show(me.id.toString())
        stats.refresh()
        UiProbe.waitUntil(message = "stats error") { stats.loadError != null && !stats.isLoading }
        assertTrue(texts(activity).containsAll(listOf("登录已过期，请重新登录后查看统计", "重试")))

        // A new token issued under the lock is stored as the session, so the retry can succeed.
        TestAccounts.signIn(TestAccount(me.rec, seed { issueToken(me.rec) }))
        click(activity, "重试")
        UiProbe.waitUntil(message = "stats after retry") { stats.report != null && !stats.isLoading }
        // The account has earned nothing yet, so today's score is 0.
        assertEquals(0, stats.report!!.groups.first().summary!!.earnedScore)

        // Points added after the report loaded appear only after the refresh button triggers a new
        // load.
        seed { addPoints(me.rec, 12, "test") }
        click(activity, "刷新")
        UiProbe.waitUntil(message = "stats after refresh") { stats.report!!.groups.first().summary!!.earnedScore == 12 && !stats.isLoading }
        assertTrue(texts(activity).contains("最高 12"))

        // 排行榜的失败同样给出重试；未知榜单类型答 400
        board.selectType("weekly")
        // selectType loads at once; the backend answers 400 for a type it does not know, which
        // becomes this upgrade message.
        UiProbe.waitUntil(message = "board error") { board.loadError != null }
        assertEquals("榜单参数不合法，请升级客户端后重试", board.loadError)
        openRankTab(activity)
        // The error set while the stats tab was shown also appears on the leaderboard tab, with
        // its own retry.
        assertTrue(texts(activity).contains("重试"))
    }
}

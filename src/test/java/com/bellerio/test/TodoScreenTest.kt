package com.bellerio.test

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import backend.TestServer
import backend.TodoRec
import backend.todoData
import com.bellerio.test.ui.screens.TodoScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.viewmodel.TodoViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.time.LocalDate

/** The Todo tab as MainScreen hosts it, against the stand-in backend. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class TodoScreenTest {
    private val state get() = TestServer.backend.state
    /**
     * Fixed when the test instance is made, so seeding, hosting and assertions all use the same
     * date.
     */
    private val today = LocalDate.now()
    private lateinit var activity: ComponentActivity

    /**
     * Defaults to priority 1, score 1, due today and not done. The returned record is the object
     * in the backend list, so tests read it later to see what the backend changed.
     */
    private fun todo(account: TestAccount, title: String, priority: Int = 1, score: Int = 1, date: LocalDate = today, done: Boolean = false) =
        TodoRec(id = state.newId().toInt(), userId = account.id, title = title, priority = priority, score = score, dueDate = date, isCompleted = done)
            .also { synchronized(TestServer.backend) { state.todos += it } }

    /**
     * Copies this account's records under the backend lock, so the check cannot race a request
     * handler changing the list.
     */
    private fun serverTodos(account: TestAccount) = synchronized(TestServer.backend) { state.todos.filter { it.userId == account.id } }

    /**
     * Measures and places every Compose root, dialogs too: Robolectric draws nothing, so a change
     * that only invalidates a root (a lazy list growing) is laid out here.
     */
    @Suppress("UNCHECKED_CAST")
    private fun layout() {
        val global = Class.forName("android.view.WindowManagerGlobal")
        // Every window root the window manager knows, including dialog windows that are not under
        // the activity's decor view.
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<View>
        fun walk(v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Walks a copy of the list, so roots added or removed during layout do not disturb the
        // loop.
        views.toList().forEach(::walk)
        UiProbe.idle()
    }

    private fun texts() = UiProbe.texts(activity)
    /**
     * Lays out again before each check, because a condition can depend on items only measurement
     * creates.
     */
    private fun until(condition: () -> Boolean) = UiProbe.waitUntil { layout(); condition() }
    private fun click(text: String) = UiProbe.click(activity, text).also { layout() }
    private fun type(label: String, value: String) = UiProbe.type(activity, label, value).also { layout() }

    /** Signs in, loads the list as MainScreen does and hosts the screen. */
    private fun host(
        account: TestAccount,
        vm: TodoViewModel = TodoViewModel().also { TestAccounts.signIn(account); it.refreshTodos(account.id.toString()) },
        updateDailyDefaults: (Int?, String?) -> Unit = { _, _ -> },
    ): TodoViewModel {
        // A fresh activity per call. The lateinit field always points at the most recent one,
        // which the text and click helpers read.
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TestTheme {
                TodoScreen(vm, onRefreshUser = {}, updateDailyDefaults = updateDailyDefaults, onNavigateToAuth = {}, onStartFocus = {}, isVip = false, currentUser = account.appUser)
            }
        }
        // Without this wait, the first fetch could answer after the test's first action and
        // overwrite it.
        until { !vm.isSyncing && vm.hasLoadedScore(today) }
        return vm
    }

    @Test
    fun listsTodaysTodosPendingSortedThenAnExpandingCompletedGroup() {
        val account = TestAccounts.create("list")
        todo(account, "低分低优", priority = 1, score = 1)
        todo(account, "高优", priority = 3, score = 2)
        todo(account, "低优高分", priority = 1, score = 9)
        todo(account, "已做完", done = true)
        todo(account, "明天的", date = today.plusDays(1))
        host(account)

        // Expected order is priority first, then score within equal priority. 高优 (priority 3)
        // comes first, then 低优高分 (score 9) before 低分低优 (score 1).
        val order = listOf("高优", "低优高分", "低分低优").map { texts().indexOf(it) }
        assertEquals(order.sorted(), order)
        assertTrue("已完成（1）" in texts())
        assertTrue("已做完" !in texts() && "明天的" !in texts())
        click("展开")
        assertTrue("已做完" in texts())
    }

    @Test
    fun addsATodoWithItsDetailsOnTwoDatesButNotWithoutATitle() {
        val account = TestAccounts.create("add")
        synchronized(TestServer.backend) { state.todoData.categories[account.id] = mutableListOf("英语") }
        host(account)
        // Confirming with an empty title leaves the dialog open and sends nothing to the backend.
        click("添加待办")
        click("确定")
        assertTrue("新建待办" in texts())
        assertTrue(serverTodos(account).isEmpty())

        type("要做什么？", "背单词")
        type("备注", "第三单元")
        // The later check expects one record due today and one due tomorrow, so picking 明天 adds
        // that date alongside today.
        click("明天")
        // 高 is stored as priority 3, as asserted below.
        click("高")
        type("分值", "5")
        type("奖励", "奶茶")
        // The category seeded in the backend only shows once the screen has loaded the user's
        // categories.
        until { "英语" in texts() }
        click("英语")
        click("添加子待办")
        type("子待办内容", "读两遍")
        click("确定")

        // One request per date, so two records on the server.
        until { serverTodos(account).size == 2 }
        val added = serverTodos(account)
        assertEquals(setOf(today, today.plusDays(1)), added.map { it.dueDate }.toSet())
        added.forEach {
            assertEquals(listOf("背单词", "第三单元", "奶茶", "英语", "读两遍"), listOf(it.title, it.content, it.reward, it.category, it.subTodos[0]))
            assertEquals(3 to 5, it.priority to it.score)
        }
        until { "背单词" in texts() && "读两遍" in texts() }
    }

    @Test
    fun editsAndDeletesAfterConfirming() {
        val account = TestAccounts.create("edit")
        val rec = todo(account, "旧标题")
        host(account)
        click("编辑待办")
        type("标题", "新标题")
        click("确定")
        until { "新标题" in texts() }
        // The edit reached the backend record itself, not just the list on screen.
        assertEquals("新标题", rec.title)

        click("删除待办")
        assertTrue("确定删除这条待办吗？" in texts())
        click("删除")
        until { "今天还没有待办" in texts() }
        assertTrue(serverTodos(account).isEmpty())
    }

    @Test
    fun completingReachesTheGoalAndUncompletingTakesTheScoreBack() {
        val account = TestAccounts.create("done")
        synchronized(TestServer.backend) { state.day(account.rec).targetScore = 15 }
        val rec = todo(account, "跑步", score = 15).apply { reward = "奶茶" }
        val vm = host(account)

        click("完成 跑步")
        until { rec.isCompleted && vm.scoreFor(today) == 25 }
        // 粒子落定后弹出目标达成面板
        until { "目标达成" in texts() }
        assertTrue("今日目标已达成，奖励：休息一下" in texts() && "达成奖励 +10" in texts())
        click("点击关闭")
        assertFalse(vm.showGoalCelebration)

        click("展开")
        click("取消完成 跑步")
        until { !rec.isCompleted && vm.scoreFor(today) == 10 }
        assertFalse(vm.scoreRecordFor(today)!!.isCompleted)
    }

    @Test
    fun editsTheGoalOnceAndSavesItAsDefault() {
        val account = TestAccounts.create("goal")
        var defaults: Pair<Int?, String?>? = null
        host(account, updateDailyDefaults = { score, reward -> defaults = score to reward })
        click("编辑今日目标")
        type("目标分数", "50")
        type("奖励", "看电影")
        click("设为以后每天的默认目标")
        click("保存")
        until { "奖励：看电影" in texts() && " / 50 分" in texts() }
        // The callback received the new score and a null reward.
        assertEquals(50 to null, defaults)

        click("编辑今日目标")
        click("保存")
        // A second save on the same day is refused, and the target from the first save stays.
        until { "今日目标最多修改 1 次，已用完" in texts() }
        assertEquals(50, state.day(account.rec).targetScore)
    }

    @Test
    fun dailyEntryShowsTheLuckyBonusOnceAndMovesYesterdaysTodos() {
        val account = TestAccounts.create("entry")
        val rec = todo(account, "昨天的事", date = today.minusDays(1))
        TestAccounts.signIn(account)
        val vm = TodoViewModel().apply { refreshTodos(account.id.toString()); claimDailyEntry() }
        UiProbe.waitUntil { vm.luckyCelebration != null }
        val lucky = vm.luckyCelebration!!.points
        assertTrue(lucky in 1..10)
        host(account, vm)
        // 金币飞到目标条后动画结束
        until { vm.luckyCelebration == null && "昨天还有 1 条待办没有完成，要移到今天吗？" in texts() }
        click("移到今天")
        until { "昨天的事" in texts() }
        assertEquals(today, rec.dueDate)

        // A second view model claiming again gets no celebration, and the day's score still equals
        // the one bonus, so the bonus was granted once.
        val again = TodoViewModel().apply { refreshTodos(account.id.toString()); claimDailyEntry() }
        UiProbe.waitUntil { again.hasLoadedScore(today) }
        assertNull(again.luckyCelebration)
        assertEquals(lucky, again.scoreFor(today))
    }

    @Test
    fun activationCardClaimsItsCoinsOnce() {
        val account = TestAccounts.create("newbie")
        // All three starter tasks are marked done, so the card offers its 200-coin claim.
        ActivationStore.markTodoCreated()
        ActivationStore.markFocusStarted()
        ActivationStore.markProfileViewed()
        val coins = account.rec.coins
        host(account)
        click("领取 200 金币")
        until { "新手任务完成！+200 金币已到账" in texts() }
        // Exactly 200 coins were added to the account's backend record.
        assertEquals(coins + 200, account.rec.coins)
        click("知道了")
        assertTrue("新手任务" !in texts())
    }
}

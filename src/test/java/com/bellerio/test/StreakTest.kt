/*
 * Tests the streak sheet and the weekly report through StreakViewModel, calling the view model
 * directly and checking screens in a hosted activity. signedIn creates an account, can seed a
 * focus record for today straight into the backend state, signs in and waits for the first streak
 * load. act clears the view model's message, runs one action and returns the next message, so each
 * assertion sees the answer to that action only. Tests set coins, VIP expiry and card counts on
 * the backend directly to reach each branch, and tearDown destroys any hosted activity and signs
 * out.
 */
package com.bellerio.test

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.FocusRec
import backend.TestServer
import backend.mall
import backend.now
import com.bellerio.test.data.local.WeeklyReportSeenStore
import com.bellerio.test.ui.screens.StreakDialog
import com.bellerio.test.ui.screens.WeeklyReportDialog
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.StreakViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.DayOfWeek
import java.time.LocalDate

/** The streak sheet (protect a day, VIP card, buy a card) and the weekly report, through StreakViewModel. */
@RunWith(AppTestRunner::class)
class StreakTest {
    /**
     * A getter, so each use reads the backend's current state.
     */
    private val state get() = TestServer.backend.state
    /**
     * Fixed when the test instance is made; every date tested is relative to it.
     */
    private val today = LocalDate.now()
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        // Only the report test sets a controller; in the others it stays null and this does
        // nothing.
        controller?.pause()?.stop()?.destroy()
        TestAccounts.signOut()
    }

    private fun signedIn(prefix: String, focusMinutesToday: Int = 0): Pair<TestAccount, StreakViewModel> {
        val account = TestAccounts.create(prefix)
        // The record is added under the backend's lock, timed now, with minutes × 60 as its last
        // field, e.g. 12 minutes gives 720.
        if (focusMinutesToday > 0) synchronized(TestServer.backend) {
            state.focus += FocusRec(state.newId(), account.id, "", now(), 0, now(), focusMinutesToday * 60)
        }
        TestAccounts.signIn(account)
        // loadStreak answers asynchronously; the wait below makes vm.streak non-null before the
        // tests use it.
        val vm = StreakViewModel().apply { loadStreak() }
        UiProbe.waitUntil(message = "streak") { vm.streak != null }
        return account to vm
    }

    private fun StreakViewModel.act(action: StreakViewModel.() -> Unit): String? {
        // Without clearing, the message left by the previous action would end the wait at once.
        clearMessage()
        action()
        UiProbe.waitUntil(message = "answer") { message != null }
        return message
    }

    @Test
    fun cardsBoughtOrClaimedProtectAMissedDay() {
        val (account, vm) = signedIn("streak", focusMinutesToday = 12)
        assertEquals(1, vm.streak!!.currentStreak)
        assertTrue(vm.streak!!.todayFocused)
        // The balance read after the top-up is the baseline for the 80-coin deduction checked
        // below.
        account.rec.coins += 100
        val coins = account.rec.coins

        assertEquals("补签卡 +1", vm.act { buyCard() })
        assertEquals(1, vm.streak!!.cards)
        assertEquals(coins - 80, account.rec.coins)
        // Protecting yesterday joins it to today's focused day, so the streak goes from 1 to 2 and
        // the bought card is spent.
        assertEquals("补签成功，连续天数已更新", vm.act { protect(today.minusDays(1).toString()) })
        assertEquals(2, vm.streak!!.currentStreak)
        assertEquals(0, vm.streak!!.cards)

        // The free card is a VIP's, once a week.
        assertEquals("开通会员后每周可免费领取补签卡", vm.act { claimVipCard() })
        // An expiry three days ahead makes the account a member for the next claim.
        account.rec.vipExpiry = today.plusDays(3)
        assertEquals("会员补签卡 +1", vm.act { claimVipCard() })
        assertTrue(vm.streak!!.vipClaimedThisWeek)
        assertEquals("本周已领取", vm.act { claimVipCard() })
        // The claimed card is the only one left, since the bought card was used.
        assertEquals(1, vm.streak!!.cards)
    }

    @Test
    fun aProtectTheServerRefusesKeepsTheCardAndSaysWhy() {
        val (account, vm) = signedIn("refuse")
        // A new account holds no cards, so the first refusal is for lack of cards.
        assertEquals("补签卡不足", vm.act { protect(today.minusDays(1).toString()) })
        // One card is granted in the mall state so the next refusal is about the day itself.
        synchronized(TestServer.backend) { state.mall.streakCards[account.id] = 1 }
        // Today cannot be protected, and the card is kept, as checked next.
        assertEquals("这一天不能补签", vm.act { protect(today.toString()) })
        assertEquals(1, state.mall.streakCards[account.id])
        assertEquals(0, vm.streak!!.currentStreak)
        // After a refused call the busy flag must be back to false.
        assertFalse(vm.isBusy)
    }

    @Test
    fun weeklyReportOpensFromTheSheetAndSharesItsPoster() {
        val (account, vm) = signedIn("report", focusMinutesToday = 30)
        val userId = account.id.toString()
        // Kept in the field so tearDown can destroy this activity.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        // The content switches between the report dialog and the streak sheet on the view model's
        // state, so showing and dismissing the report happens in one activity.
        activity.setContent {
            TestTheme {
                val report = vm.report
                if (vm.reportVisible && report != null) {
                    WeeklyReportDialog(report, null) { vm.dismissReport(userId, activity) }
                } else {
                    // The other callbacks are empty; this test only opens the report from the
                    // sheet.
                    StreakDialog(vm.streak!!, vm.isBusy, {}, {}, {}, {}, onOpenReport = { vm.showReport() })
                }
            }
        }
        UiProbe.idle()
        // The 30 focus minutes were seeded for today by signedIn.
        assertTrue("今天已点亮 · 专注 30 分钟" in UiProbe.texts(activity))

        UiProbe.click(activity, "📊 查看本周周报")
        UiProbe.waitUntil(message = "report") { "📊 我的专注周报" in UiProbe.texts(activity) }
        val texts = UiProbe.texts(activity)
        // The single seeded record yields 30 minutes on one day in one session, and a streak of
        // one day.
        listOf("30 分钟", "1 天", "1 次", "连续 1 天").forEach { assertTrue(it, it in texts) }
        // The report week starts on the Monday of the current week.
        assertEquals(today.with(DayOfWeek.MONDAY).toString(), vm.report!!.weekStart)

        UiProbe.click(activity, "生成分享海报")
        // The poster share starts asynchronously, so the test waits for a started activity before
        // taking it.
        UiProbe.waitUntil(message = "share") { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)

        UiProbe.click(activity, "关闭")
        assertFalse(vm.reportVisible)
        // dismissReport stores the seen week per user; the wait polls the store until it holds
        // this report's week.
        val store = WeeklyReportSeenStore.get(activity)
        UiProbe.waitUntil(message = "seen") { runBlocking { store.readSeenWeek(userId) } == vm.report!!.weekStart }
    }

    @Test
    fun theWeeklyReportShowsByItselfOnSundaysOnlyOncePerWeek() {
        val (account, vm) = signedIn("sunday", focusMinutesToday = 15)
        val userId = account.id.toString()
        val app = RuntimeEnvironment.getApplication()
        vm.maybeAutoShowWeeklyReport(userId, app)
        // The report shows by itself only on Sundays; on any other day the test checks it stays
        // hidden through a settling pause and ends.
        if (today.dayOfWeek != DayOfWeek.SUNDAY) {
            UiProbe.settle(300)
            assertFalse(vm.reportVisible)
            return
        }
        UiProbe.waitUntil(message = "auto report") { vm.reportVisible }
        vm.dismissReport(userId, app)
        // A new view model stands for the next launch; the seen week must be stored first, or it
        // could show again.
        val next = StreakViewModel()
        UiProbe.waitUntil(message = "seen") { runBlocking { WeeklyReportSeenStore.get(app).readSeenWeek(userId) } != null }
        next.maybeAutoShowWeeklyReport(userId, app)
        UiProbe.settle(300)
        // The week is already marked seen, so the second view model keeps the report hidden.
        assertFalse(next.reportVisible)
    }
}

/*
 * Checks feedback through HelpViewModel and HelpScreen. A submitted entry shows as pending until
 * an operator review, run with backend.runCommand, marks it adopted with a reply and a coin
 * reward. Blank or overlong text is refused before anything is sent. clear() drops the answer of a
 * refresh that is still waiting on the backend. The tall qualifier keeps the whole list composed,
 * so UiProbe.texts sees every entry.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.NEW_USER_COINS
import backend.TestServer
import backend.feedback
import com.bellerio.test.ui.screens.HelpScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.HelpViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config

/** Help and feedback against the stand-in (a tall screen, so the whole list is composed). */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class HelpScreenTest {
    /**
     * Read once, when the test class is constructed.
     */
    private val backend = TestServer.backend

    @Test
    fun submitFeedbackAndSeeItsReviewAndReward() {
        val account = TestAccounts.create("fb")
        TestAccounts.signIn(account)
        val vm = HelpViewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { HelpScreen(vm, isUserLoggedIn = true, onBack = {}) } }
        // The empty-list text shows that the first load has finished before any typing starts.
        UiProbe.waitUntil { "还没有提交过建议" in UiProbe.texts(activity) }

        UiProbe.type(activity, "功能建议", "希望增加番茄钟白噪音")
        UiProbe.click(activity, "提交")
        UiProbe.waitUntil { "审核中" in UiProbe.texts(activity) }
        // The entry's id is read from state under the backend lock. single fails unless this
        // account has exactly one entry.
        val id = synchronized(backend) { backend.state.feedback.entries.single { it.userId == account.id }.id }

        // The review command carries the entry id, the outcome, an amount and a reply. Nothing
        // else reloads the list, so the test calls refresh next.
        backend.runCommand("feedback-review $id adopted 1500 已排期")
        vm.refresh()
        UiProbe.waitUntil { "已采纳" in UiProbe.texts(activity) }
        // The adopted entry must show its text, a reward line of +2000 and the operator's reply.
        assertTrue(UiProbe.texts(activity).containsAll(listOf("希望增加番茄钟白噪音", "奖励 +2000 金币", "回复：已排期")))
        // The balance must rise by the same 2000 that the reward line shows, on top of
        // NEW_USER_COINS.
        assertEquals(NEW_USER_COINS + 2000, account.rec.coins)
    }

    @Test
    fun emptyOrOverlongFeedbackIsRefusedBeforeSending() {
        val account = TestAccounts.create("fb")
        TestAccounts.signIn(account)
        val vm = HelpViewModel()
        // A whitespace-only text counts as empty.
        vm.submit("   ")
        assertEquals("请先填写建议内容", vm.errorMessage)
        // 1001 characters is one over the 1000 limit.
        vm.submit("字".repeat(1001))
        assertEquals("建议内容最多 1000 字", vm.errorMessage)
        // idle runs any queued work, so the check below would find an entry if either submission
        // had been sent.
        UiProbe.idle()
        synchronized(backend) { assertTrue(backend.state.feedback.entries.none { it.userId == account.id }) }
    }

    @Test
    fun clearDropsTheAnswerOfARefreshStillInFlight() {
        val account = TestAccounts.create("fb")
        TestAccounts.signIn(account)
        val vm = HelpViewModel()
        vm.submit("希望增加番茄钟白噪音")
        // The notice marks the submission as done, so the backend holds one entry before the
        // refresh.
        UiProbe.waitUntil { vm.notice != null }
        // The stand-in answers only once its lock is free, so the refresh is still in flight at clear.
        synchronized(backend) {
            vm.refresh()
            vm.clear()
        }
        UiProbe.waitUntil { !vm.isLoading }
        // settle gives the late answer time to arrive. Because clear ran first, the list stays
        // empty and no error appears.
        UiProbe.settle(300)
        assertTrue(vm.feedbacks.isEmpty())
        assertNull(vm.errorMessage)
    }
}

/*
 * Checks the ban notice through PenaltyViewModel and BanNoticeDialog. An operator penalty is
 * applied with backend.runCommand and loaded into the view model's status, which the dialog shows.
 * An appeal is submitted, a second appeal is refused while the first is pending, and an operator
 * rejection is shown with its reason.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import backend.penalties
import com.bellerio.test.ui.screens.BanNoticeDialog
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.PenaltyViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The ban notice: a penalty an operator puts on the account, the appeal and its answer. */
@RunWith(AppTestRunner::class)
class PenaltyTest {
    private val backend get() = TestServer.backend

    @After
    fun tearDown() = TestAccounts.signOut()

    /**
     * The dialog is composed only once status is non-null. Its appeal action calls submitAppeal,
     * and idle lets the first composition finish before texts are read.
     */
    private fun show(vm: PenaltyViewModel): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { TestTheme { vm.status?.let { BanNoticeDialog(it, vm.isSubmitting, {}) { text -> vm.submitAppeal(text) } } } }
            UiProbe.idle()
        }

    @Test
    fun banNoticeAndAppeal() {
        val account = TestAccounts.create("banned")
        TestAccounts.signIn(account)
        // The penalty command names the account by username, with a kind, a duration and a reason.
        backend.runCommand("penalize ${account.rec.username} ROOM_ENTER 60 多次恶意举报")
        val vm = PenaltyViewModel()
        vm.loadStatus()
        UiProbe.waitUntil { vm.status != null }
        // The loaded status must report an active penalty.
        assertTrue(vm.status!!.hasActivePenalty)
        val activity = show(vm)
        assertTrue("禁止进入自习室" in UiProbe.texts(activity))
        assertTrue("原因：多次恶意举报" in UiProbe.texts(activity))

        // The typed reason must reach the backend unchanged as the appeal's content.
        UiProbe.type(activity, "填写申诉理由（选填）", "我没有恶意举报")
        UiProbe.click(activity, "提交申诉")
        UiProbe.waitUntil { vm.submitNotice != null }
        assertEquals("我没有恶意举报", backend.state.penalties.appeals.single { it.userId == account.id }.content)
        // After submitting, the status reports a pending appeal and the dialog shows the pending
        // text.
        assertTrue(vm.status!!.hasPendingAppeal)
        assertTrue("你的申诉已提交，平台正在处理中，请耐心等待。" in UiProbe.texts(activity))
    }

    @Test
    fun appealWhilePendingIsRefusedAndRejectionIsShown() {
        val account = TestAccounts.create("appeal")
        TestAccounts.signIn(account)
        // Here the account is named by id, and "forever" makes a penalty with no end, so its endAt
        // is null and it shows as "永久".
        backend.runCommand("penalize ${account.id} ROOM_GREET forever")
        val vm = PenaltyViewModel()
        // The appeal is sent without loading the status first.
        vm.submitAppeal("第一次申诉")
        UiProbe.waitUntil { vm.submitNotice != null }
        // The notice is cleared, so the second attempt's outcome is read from submitError alone.
        vm.clearNotice()
        vm.submitAppeal("再来一次")
        UiProbe.waitUntil { vm.submitError != null }
        assertEquals("你的申诉正在处理中，请勿重复提交", vm.submitError)
        // The refused second appeal adds nothing, so the account still has exactly one appeal.
        assertEquals(1, backend.state.penalties.appeals.count { it.userId == account.id })

        // The operator rejects the pending appeal with a reason. The reloaded status shows that
        // reason and no longer shows the pending text.
        backend.runCommand("appeal ${account.rec.username} reject 证据确凿")
        vm.loadStatus()
        UiProbe.waitUntil { vm.status != null }
        assertNull(vm.status!!.penalties.single().endAt)
        val activity = show(vm)
        val texts = UiProbe.texts(activity)
        assertTrue("永久" in texts.joinToString())
        assertTrue("上次申诉未通过：证据确凿，如仍有异议可再次申诉。" in texts)
        assertFalse("你的申诉已提交，平台正在处理中，请耐心等待。" in texts)
    }
}

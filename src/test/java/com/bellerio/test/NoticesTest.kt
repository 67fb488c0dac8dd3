/*
 * Checks the VIP and points notices. Each test creates the notice through backend state, loads it
 * with its view model, shows it in its dialog only while the list is non-empty, and acknowledges
 * it with "我知道了". The test then waits until the backend marks the account's notices read and
 * checks that the view model's list is empty.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import com.bellerio.test.network.PointsNoticeDto
import com.bellerio.test.ui.screens.PointsNoticeDialog
import com.bellerio.test.ui.screens.VipNoticeDialog
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.PointsNoticeViewModel
import com.bellerio.test.viewmodel.VipNoticeViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import java.time.LocalDate

/** VIP and points notices: left in the stand-in's state by other parts, loaded, shown and acknowledged. */
@RunWith(AppTestRunner::class)
class NoticesTest {
    /**
     * A getter, so each use reads the current TestServer backend state.
     */
    private val state get() = TestServer.backend.state

    @After
    fun tearDown() = TestAccounts.signOut()

    @Test
    fun vipNoticeShowsAndIsAcknowledged() {
        val account = TestAccounts.create("vipnote")
        TestAccounts.signIn(account)
        // A 7-day grant from "LOTTERY" must produce a notice whose text ends with today's date
        // plus 7 days.
        state.grantVip(account.rec, 7, "LOTTERY")
        val vm = VipNoticeViewModel()
        vm.loadNotices()
        UiProbe.waitUntil { vm.notices.isNotEmpty() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The dialog is composed only while notices remain, and acknowledge is passed as its
        // dismiss action.
        activity.setContent { TestTheme { if (vm.notices.isNotEmpty()) VipNoticeDialog(vm.notices) { vm.acknowledge() } } }
        UiProbe.idle()
        val expiry = LocalDate.now().plusDays(7)
        assertTrue("会员已到账" in UiProbe.texts(activity))
        assertTrue("盲盒开出了 7 天会员，有效期自动延长至 $expiry。" in UiProbe.texts(activity))

        UiProbe.click(activity, "我知道了")
        // Waits until the backend has no unread VIP notice for this account. A reload must then
        // return an empty list.
        UiProbe.waitUntil { state.vipNotices.none { it.userId == account.id && !it.read } }
        vm.loadNotices()
        UiProbe.waitUntil { !vm.isLoading }
        assertEquals(emptyList<Any>(), vm.notices)
    }

    @Test
    fun pointsNoticeShowsAndIsAcknowledged() {
        val account = TestAccounts.create("ptsnote")
        TestAccounts.signIn(account)
        // As a friend's coin gift leaves it
        state.addCoins(account.rec, 20, PointsNoticeDto.TYPE_FRIEND_GIFT, "收到好友赠送", "小明送你 20 金币")
        val vm = PointsNoticeViewModel()
        vm.loadNotices()
        UiProbe.waitUntil { vm.notices.isNotEmpty() }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { if (vm.notices.isNotEmpty()) PointsNoticeDialog(vm.notices) { vm.acknowledge() } } }
        UiProbe.idle()
        val texts = UiProbe.texts(activity)
        // The dialog must show the heading, the title, the type label, the signed amount, the
        // detail, and the balance taken from the account record.
        listOf("金币变动提醒", "收到好友赠送", "好友赠送", "+20 金币", "小明送你 20 金币", "当前可用金币：${account.rec.coins}")
            .forEach { assertTrue("$it in $texts", it in texts) }

        UiProbe.click(activity, "我知道了")
        UiProbe.waitUntil { state.pointsNotices.none { it.userId == account.id && !it.read } }
        // Acknowledging also empties the view model's list without a reload.
        assertTrue(vm.notices.isEmpty())
    }
}

/*
 * Checks the friend features end to end using accounts made by TestAccounts. One account is signed
 * in and a FriendViewModel is driven, either through a hosted FriendsScreen or by direct calls.
 * Backend friend state is seeded and read while holding the backend object's lock. UiProbe clicks
 * and types by visible text and polls with waitUntil, because the view model's calls finish
 * asynchronously. Each test signs in before it creates its view model, so that model loads as the
 * signed-in account. tearDown closes every hosted screen, then signs out.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import backend.FriendRequestRec
import backend.friends
import com.bellerio.test.data.model.FriendUser
import com.bellerio.test.ui.screens.FriendsScreen
import com.bellerio.test.viewmodel.FriendViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

/** Friends through FriendViewModel and FriendsScreen against the stand-in, with two accounts. */
@RunWith(AppTestRunner::class)
class FriendsTest {
    /**
     * These are getters, so every use reads TestAccounts.backend and its state afresh instead of
     * keeping a copy from construction.
     */
    private val backend get() = TestAccounts.backend
    private val state get() = backend.state

    /**
     * Every activity that host starts is kept here, so tearDown can close it.
     */
    private val screens = ScreenHosts()

    @After
    fun tearDown() {
        screens.close()
        TestAccounts.signOut()
    }

    private fun host(content: @Composable () -> Unit): ComponentActivity = screens.host(content)

    /**
     * Makes the friendship directly in backend state. Holding the backend's lock keeps this write
     * from interleaving with a request the backend is answering under the same lock.
     */
    private fun befriend(a: TestAccount, b: TestAccount) = synchronized(backend) { state.friends.befriend(a.id, b.id) }

    @Test
    fun searchAndRequestThenTheOtherAccountAccepts() {
        val a = TestAccounts.create("fa")
        val b = TestAccounts.create("fb")
        TestAccounts.signIn(a)
        val vmA = FriendViewModel()
        // Only the view model matters in this test, so every callback does nothing.
        val screenA = host { FriendsScreen(vmA, {}, {}, {}, {}, 0, {}) }
        UiProbe.click(screenA, "添加好友")
        UiProbe.type(screenA, "输入用户名或昵称", b.rec.username)
        // The "添加" button only exists on a search result row, so the test waits for b's
        // "@username" row before clicking.
        UiProbe.waitUntil { "@${b.rec.username}" in UiProbe.texts(screenA) }
        UiProbe.click(screenA, "添加")
        // The toast confirms that the backend took the request before the session switches to b.
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "好友请求已发送" }

        // vmB is created after the switch, so it loads b's pending requests, which include the one
        // from a.
        TestAccounts.signIn(b)
        val vmB = FriendViewModel()
        val screenB = host { FriendsScreen(vmB, {}, {}, {}, {}, 0, {}) }
        // unread is the pending count Profile shows. The first friends load ends before the accept,
        // or its empty list could land after the reload.
        UiProbe.waitUntil { vmB.pendingRequestCount == 1 && !vmB.isLoading && a.rec.username in UiProbe.texts(screenB) }
        UiProbe.click(screenB, "接受")
        // After the accept, the pending count drops from 1 to 0 and the friend list holds only a's
        // id, converted to Long to match userId.
        UiProbe.waitUntil { vmB.pendingRequestCount == 0 && vmB.friends.map { it.userId } == listOf(a.id.toLong()) }
    }

    @Test
    fun friendRowMarksTheStudyRoomJoinsItAndOpensTheChat() {
        val a = TestAccounts.create("fr")
        val b = TestAccounts.create("fs")
        // The friendship and the room presence are seeded before sign-in, so the screen's first
        // load already sees them.
        befriend(a, b)
        synchronized(backend) {
            // b is placed in room 777 under a room name. The row's "自习室中" badge and its
            // "正在「晨读室」自习" line both depend on this.
            state.friends.inRoom[b.id] = 777L
            state.friends.roomNames[777L] = "晨读室"
        }
        TestAccounts.signIn(a)
        var room: Long? = null
        var chat: FriendUser? = null
        // The test records what the third and fifth callbacks receive, to check what the row's
        // clicks pass out.
        val screen = host { FriendsScreen(FriendViewModel(), {}, { chat = it }, {}, { room = it }, 0, {}) }
        UiProbe.waitUntil { "自习室中" in UiProbe.texts(screen) }
        assertTrue("正在「晨读室」自习" in UiProbe.texts(screen))
        // Clicking the badge must hand room id 777 to the room callback. Clicking b's nickname
        // must hand b to the chat callback.
        UiProbe.click(screen, "自习室中")
        assertEquals(777L, room)
        UiProbe.click(screen, b.rec.nickname)
        assertEquals(b.id.toLong(), chat?.userId)
    }

    @Test
    fun friendSettingsSetARemarkGiftCoinsGiftVipAndDelete() {
        val a = TestAccounts.create("fg")
        val b = TestAccounts.create("fh")
        befriend(a, b)
        // Balances are set so the gift of 20 can be traced: a goes from 50 to 30, and b goes from
        // 0 to 20.
        a.rec.coins = 50
        b.rec.coins = 0
        TestAccounts.signIn(a)
        val vm = FriendViewModel()
        var refreshed = false
        var vipFor: FriendUser? = null
        // The balance passed in (50) equals a's record. The seventh callback sets refreshed after
        // the gift, and onGiftVip captures the friend that VIP is gifted to.
        val screen = host { FriendsScreen(vm, {}, {}, {}, {}, 50, { refreshed = true }, onGiftVip = { vipFor = it }) }
        UiProbe.waitUntil { vm.friends.isNotEmpty() }

        UiProbe.click(screen, "好友设置")
        UiProbe.type(screen, "备注名", "同桌")
        UiProbe.click(screen, "保存")
        // A saved remark shows in the friend row in place of the earlier name.
        UiProbe.waitUntil { "同桌" in UiProbe.texts(screen) }

        UiProbe.click(screen, "好友设置")
        UiProbe.click(screen, "赠送金币")
        UiProbe.type(screen, "赠送数量", "20")
        UiProbe.click(screen, "赠送")
        // Waiting on the refresh callback ensures the gift has completed before the balances are
        // read from the records.
        UiProbe.waitUntil { refreshed }
        assertEquals(30, a.rec.coins)
        assertEquals(20, b.rec.coins)

        UiProbe.click(screen, "好友设置")
        UiProbe.click(screen, "赠送VIP")
        // In this test, gifting VIP only hands the friend to onGiftVip. The VIP change itself
        // happens elsewhere.
        assertEquals(b.id.toLong(), vipFor?.userId)

        UiProbe.click(screen, "好友设置")
        UiProbe.click(screen, "删除好友")
        // "删除好友" opens a confirmation, and "删除" carries out the deletion.
        UiProbe.click(screen, "删除")
        UiProbe.waitUntil { vm.friends.isEmpty() }
        // The pair is checked in the order (b, a), so the test sees the friendship gone from b's
        // side too.
        assertFalse(state.friends.areFriends(b.id, a.id))
    }

    @Test
    fun refusedRequestsAndGiftsTellWhyAndARejectedRequestLeavesNoFriendship() {
        val a = TestAccounts.create("fx")
        val b = TestAccounts.create("fy")
        val c = TestAccounts.create("fz")
        befriend(a, b)
        a.rec.coins = 5
        b.rec.coins = 0
        // A pending request from c to a is added straight to state, with an id taken from
        // state.newId while holding the lock.
        synchronized(backend) { state.friends.requests += FriendRequestRec(state.newId(), c.id, a.id, "一起学习") }
        TestAccounts.signIn(a)
        val vm = FriendViewModel()
        // answer clears the message first, so waitUntil cannot return a message left over from the
        // previous call.
        fun answer(action: () -> Unit): String? {
            vm.clearMessage()
            action()
            UiProbe.waitUntil { vm.message != null }
            return vm.message
        }
        // Sending a request to your own id and sending one to an existing friend are each refused
        // with their own message.
        assertEquals("不能添加自己为好友", answer { vm.sendRequest(a.id.toLong()) })
        assertEquals("你们已经是好友了", answer { vm.sendRequest(b.id.toLong()) })
        // A gift of 6 coins exceeds a's 5, so it is refused with a message starting "金币不足", and
        // neither balance moves.
        assertTrue(answer { vm.giftCoins(b.id.toLong(), 6) }!!.startsWith("金币不足"))
        assertEquals(5, a.rec.coins)
        assertEquals(0, b.rec.coins)

        // No screen is hosted in this test, so loadFriends is called to fetch the request list.
        vm.loadFriends()
        UiProbe.waitUntil { vm.requests.isNotEmpty() }
        // single() requires exactly one pending request, the one from c. The rejection is answered
        // with "已拒绝".
        assertEquals("已拒绝", answer { vm.reject(vm.requests.single()) })
        UiProbe.waitUntil { vm.pendingRequestCount == 0 }
        // After the rejection, no friendship exists between a and c.
        assertFalse(state.friends.areFriends(a.id, c.id))
    }
}

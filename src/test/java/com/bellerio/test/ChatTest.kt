/*
 * Drives chat between two fresh accounts. The peer's side is written straight into the backend
 * state under its lock, while the signed-in account acts through ChatViewModel and the Compose
 * screens that ScreenHosts hosts. The tests cover receiving by polling, copying to the clipboard,
 * joining a room invite, sending, retrying a failed send, ordering after a poll, and unread
 * counts. tearDown closes every hosted screen and signs out, so each test begins without a
 * session.
 */
package com.bellerio.test

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import backend.chat
import backend.friends
import backend.postChat
import com.bellerio.test.data.model.ChatConversation
import com.bellerio.test.ui.screens.ChatListScreen
import com.bellerio.test.ui.screens.ChatScreen
import com.bellerio.test.viewmodel.ChatViewModel
import com.bellerio.test.viewmodel.FriendViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Chat list and chat through ChatViewModel and the screens against the stand-in, with two accounts. */
@RunWith(AppTestRunner::class)
class ChatTest {
    /**
     * Getters, so each read goes to whatever backend TestAccounts holds at that moment.
     */
    private val backend get() = TestAccounts.backend
    private val state get() = backend.state

    /**
     * Owns the activities that host() creates, so tearDown can close all of them in one call.
     */
    private val screens = ScreenHosts()

    @After
    fun tearDown() {
        screens.close()
        TestAccounts.signOut()
    }

    private fun host(content: @Composable () -> Unit): ComponentActivity = screens.host(content)

    /** The peer writes to me, as the other account's app would. */
    private fun peerSays(peer: TestAccount, me: TestAccount, text: String, type: String = "TEXT", extra: String? = null) =
        synchronized(backend) { state.postChat(peer.rec, me.rec, type, text, extra) }

    /**
     * Friendship is set directly in the backend state; sending depends on it, since a message
     * between non-friends is refused.
     */
    private fun friends(a: TestAccount, b: TestAccount) = synchronized(backend) { state.friends.befriend(a.id, b.id) }

    @Test
    fun chatOpensReceivesByPollingSendsCopiesAndOpensARoomInvite() {
        val a = TestAccounts.create("ca")
        val b = TestAccounts.create("cb")
        friends(a, b)
        peerSays(b, a, "早上好")
        TestAccounts.signIn(a)
        val vm = ChatViewModel()
        // Set by the screen's join callback; it stays null until "去加入" is clicked.
        var room: Long? = null
        val screen = host { ChatScreen(vm, b.id.toLong(), b.rec.nickname, null, {}, { room = it }) }
        UiProbe.waitUntil { "早上好" in UiProbe.texts(screen) }
        // A long press copies the message text, which is read back from the system clipboard
        // below.
        UiProbe.longClick(screen, "早上好")
        val clip = screen.getSystemService(ClipboardManager::class.java)!!.primaryClip
        assertEquals("早上好", clip?.getItemAt(0)?.text)

        // An INVITE carries its room id as JSON in extra; joining must hand 42 back as a Long.
        peerSays(b, a, "来自习室一起学习吧", "INVITE", """{"roomId":42}""")
        // Longer wait because this message only shows up on a later poll, not on the screen's
        // first load.
        UiProbe.waitUntil(timeoutMs = 8000) { "自习室邀请" in UiProbe.texts(screen) }
        UiProbe.click(screen, "去加入")
        assertEquals(42L, room)

        UiProbe.type(screen, "发消息…", "收到")
        UiProbe.click(screen, "发送")
        UiProbe.waitUntil { vm.messages.last().status == "SENT" }
        assertEquals("收到", state.chat.between(a.id, b.id).last().content)
    }

    @Test
    fun aFailedSendIsRetriedWithTheSameClientId() {
        val a = TestAccounts.create("cf")
        val b = TestAccounts.create("cg")
        TestAccounts.signIn(a)
        val vm = ChatViewModel()
        val screen = host { ChatScreen(vm, b.id.toLong(), b.rec.nickname, null, {}, {}) }
        // Waiting for the first load to end keeps the message list down to the one sent in this
        // test.
        UiProbe.waitUntil { !vm.isLoading }
        // Not friends yet: the stand-in refuses the message.
        UiProbe.type(screen, "发消息…", "在吗")
        UiProbe.click(screen, "发送")
        UiProbe.waitUntil { "发送失败，点击重试" in UiProbe.texts(screen) }
        // single() also checks that the failed message stays in the list exactly once.
        val failed = vm.messages.single()

        friends(a, b)
        UiProbe.click(screen, "发送失败，点击重试")
        UiProbe.waitUntil { vm.messages.single().status == "SENT" }
        // An equal clientMsgId and one stored message together show that the retry reused the
        // failed entry instead of adding a second.
        assertEquals(failed.clientMsgId, vm.messages.single().clientMsgId)
        assertEquals(1, state.chat.between(a.id, b.id).size)
    }

    @Test
    fun pollAfterMySendStillGetsThePeersEarlierMessage() {
        val a = TestAccounts.create("cp")
        val b = TestAccounts.create("cq")
        friends(a, b)
        TestAccounts.signIn(a)
        val vm = ChatViewModel()
        // No screen here; the view model alone loads and polls.
        vm.openChat(b.id.toLong())
        UiProbe.waitUntil { !vm.isLoading }
        // The peer's message reaches the stand-in before mine, so it has the lower id.
        peerSays(b, a, "先到的")
        vm.send(b.id.toLong(), "后发的")
        UiProbe.waitUntil { vm.messages.single().status == "SENT" }
        vm.poll(b.id.toLong())
        UiProbe.waitUntil { vm.messages.size == 2 }
        // The poll must still fetch the peer's message even though my send already returned a
        // higher id, and the list must keep backend order.
        assertEquals(listOf("先到的", "后发的"), vm.messages.map { it.content })
    }

    @Test
    fun chatListShowsUnreadCountsUntilTheChatIsRead() {
        val a = TestAccounts.create("cl")
        val b = TestAccounts.create("cm")
        friends(a, b)
        peerSays(b, a, "第一条")
        peerSays(b, a, "第二条")
        TestAccounts.signIn(a)
        val friendVm = FriendViewModel()
        friendVm.refreshUnread()
        // Two unanswered peer messages give an unread count of 2 before any chat is opened.
        UiProbe.waitUntil { friendVm.chatUnread == 2 }

        val vm = ChatViewModel()
        var opened: ChatConversation? = null
        val screen = host { ChatListScreen(vm, {}, { opened = it }) }
        UiProbe.waitUntil { b.rec.nickname in UiProbe.texts(screen) }
        // "2" is the unread badge and "第二条" the preview of the latest message.
        assertTrue("2" in UiProbe.texts(screen) && "第二条" in UiProbe.texts(screen))
        UiProbe.click(screen, b.rec.nickname)
        assertEquals(b.id.toLong(), opened?.peer?.userId)

        vm.openChat(b.id.toLong())
        // Opening the chat stores a read position for (a, b) in the backend; only after that does
        // a refresh report 0 unread.
        UiProbe.waitUntil { state.chat.lastRead[a.id to b.id] != null }
        vm.refreshConversations()
        UiProbe.waitUntil { vm.conversations.singleOrNull()?.unread == 0 }
    }
}

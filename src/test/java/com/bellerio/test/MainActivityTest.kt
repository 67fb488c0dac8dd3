/*
 * Launches MainActivity through Robolectric controllers. It checks the signed-in start tab, the
 * start-tab extra on a cold and a warm intent, that logout clears the penalty, VIP and points
 * notices, and that the update prompt appears only for a newer version. Backend state is set
 * before each launch, either with runCommand or directly while holding the backend lock. Every
 * controller is kept in controllers so tearDown can shut down each activity before resetting the
 * backend and signing out.
 */
package com.bellerio.test

import android.content.Intent
import backend.TestServer
import com.bellerio.test.data.local.UpdatePromptStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The start: MainActivity restores the session, opens its tab and shows the notices and prompts it owns. */
@RunWith(AppTestRunner::class)
class MainActivityTest {
    private val backend get() = TestServer.backend

    /**
     * Every launched controller is kept here, so tearDown can pause, stop and destroy each one.
     */
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    /** The activities go first, so no session edit of theirs is left waiting for the looper. */
    @After
    fun tearDown() {
        controllers.forEach { it.pause().stop().destroy() }
        UiProbe.settle()
        // The app version goes back to 45, the version the update test shows does not trigger a
        // prompt.
        backend.runCommand("app-version 45")
        TestAccounts.signOut()
    }

    /**
     * setup() takes the activity through create, start and resume. A null intent launches it the
     * default way.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { controllers += it }

    private fun start(): MainActivity = launch().get()

    private fun texts(activity: MainActivity) = UiProbe.texts(activity)

    @Test
    fun startsSignedInOnTheTodoTabAndReachesTheOtherTabs() {
        val account = TestAccounts.create("start")
        TestAccounts.signIn(account)
        val activity = start()
        // The message names the wait in the failure report if the condition never becomes true.
        UiProbe.waitUntil(message = "todo tab") { "添加待办" in texts(activity) && "今日目标" in texts(activity) }

        UiProbe.click(activity, "我的")
        UiProbe.waitUntil(message = "profile") { account.rec.username in texts(activity) && "退出登录" in texts(activity) }
        UiProbe.click(activity, "设置")
        UiProbe.waitUntil(message = "settings") { "添加到桌面" in texts(activity) }
        // Back from settings must return to the profile tab, where "退出登录" is shown.
        activity.onBackPressedDispatcher.onBackPressed()
        UiProbe.waitUntil(message = "back") { "退出登录" in texts(activity) }
    }

    @Test
    fun aNotificationsTabSurvivesTheColdStartAndAWarmOne() {
        TestAccounts.signIn(TestAccounts.create("tab"))
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra(MainActivity.EXTRA_START_TAB, 1)
        val controller = launch(intent)
        val activity = controller.get()
        UiProbe.waitUntil(message = "focus tab") { "专注记录" in texts(activity) }
        UiProbe.settle()
        assertFalse("添加待办" in texts(activity))

        // newIntent delivers the warm intent to the same running activity. Tab 3 must switch it to
        // the profile tab.
        controller.newIntent(Intent(intent).putExtra(MainActivity.EXTRA_START_TAB, 3))
        UiProbe.waitUntil(message = "profile tab") { "退出登录" in texts(activity) }
    }

    @Test
    fun aLogoutLeavesNoBanVipOrPointsNotice() {
        val account = TestAccounts.create("notices")
        // The penalty command takes the username, a kind, a duration and a reason.
        backend.runCommand("penalize ${account.rec.username} ROOM_ENTER 60 刷屏")
        synchronized(backend) {
            // The VIP grant and the coin gift each leave a notice that the activity loads after
            // sign-in.
            backend.state.grantVip(account.rec, 7, "LOTTERY")
            backend.state.addCoins(account.rec, 20, "FRIEND_GIFT", "收到好友赠送", "小明送你 20 金币")
        }
        TestAccounts.signIn(account)
        val activity = start()
        UiProbe.waitUntil(message = "ban notice") { "限制通知" in texts(activity) }
        // Both notice lists must have loaded before logout, so the clearing is tested on loaded
        // data and not passed by a late load.
        UiProbe.waitUntil(message = "notices loaded") {
            activity.vipNoticeViewModel.notices.isNotEmpty() && activity.pointsNoticeViewModel.notices.isNotEmpty()
        }

        activity.userViewModel.logout()
        // The dialogs must leave the screen. settle then lets the view models finish before their
        // state is asserted.
        UiProbe.waitUntil(message = "cleared") { "限制通知" !in texts(activity) && "会员已到账" !in texts(activity) }
        UiProbe.settle()
        assertNull(activity.penaltyViewModel.status)
        assertTrue(activity.vipNoticeViewModel.notices.isEmpty() && activity.pointsNoticeViewModel.notices.isEmpty())
        assertFalse("金币变动提醒" in texts(activity))
    }

    @Test
    fun theUpdatePromptShowsOnlyForANewerVersionAndOnce() {
        // A server version of 45 must produce no prompt, even after a second of settling.
        backend.runCommand("app-version 45")
        val same = start()
        UiProbe.settle(1000)
        assertFalse(texts(same).any { it.startsWith("发现新版本") })

        backend.runCommand("app-version 46")
        val newer = start()
        // Version 46 shows the prompt as "1.0.46". Choosing "稍后" stores 46 as the version already
        // prompted.
        UiProbe.waitUntil(message = "prompt") { "发现新版本 1.0.46" in texts(newer) }
        UiProbe.click(newer, "稍后")
        assertEquals(46, runBlocking { UpdatePromptStore.get(newer).readPromptedVersion() })

        // A third launch with 46 still on the server shows no prompt, because the stored version
        // matches.
        val again = start()
        UiProbe.settle(1000)
        assertFalse("发现新版本 1.0.46" in texts(again))
    }
}

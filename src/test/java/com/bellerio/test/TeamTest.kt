/*
 * Drives a two-account team flow through TeamViewModel, with TeamScreen hosted in a Robolectric
 * activity for the first account. Both accounts are made directly in the backend state. Switching
 * the stored session decides whose requests each view model call makes, so every sign-in comes
 * before the actions it covers. The activity is kept in host so tearDown can take it down and
 * clear the session before the next test.
 */
package com.bellerio.test

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.FocusRec
import backend.now
import backend.teams
import com.bellerio.test.ui.screens.TeamScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.TeamViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** Teams through TeamViewModel and TeamScreen against the stand-in, with two accounts. */
@RunWith(AppTestRunner::class)
class TeamTest {
    private val backend get() = TestAccounts.backend
    private val state get() = backend.state
    private var host: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        // Takes the hosted activity, if this test made one, through the rest of its lifecycle and
        // drains the main looper before the session is cleared.
        host?.pause()?.stop()?.destroy()
        UiProbe.idle()
        TestAccounts.signOut()
    }

    private fun show(vm: TeamViewModel): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).also { host = it }.setup().get().also {
            it.setContent { TestTheme { TeamScreen(vm, hasUser = true, onBack = {}) } }
            UiProbe.idle()
        }

    @Test
    fun createCopyTheCodeJoinByCodeSeeTheWeekAndLeave() {
        val a = TestAccounts.create("ta")
        val b = TestAccounts.create("tb")
        // 本周一小时专注，计入小队周榜
        synchronized(backend) { state.focus += FocusRec(state.newId(), a.id, "", now(), 3600, elapsedSeconds = 3600) }
        TestAccounts.signIn(a)
        val vmA = TeamViewModel()
        val screen = show(vmA)
        UiProbe.waitUntil { vmA.myTeam != null }
        vmA.create(" 冲刺小队 ")
        UiProbe.waitUntil { vmA.myTeam?.joined == true }
        val code = vmA.myTeam!!.team!!.inviteCode!!
        UiProbe.click(screen, "复制邀请码")
        assertEquals(code, screen.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)
        UiProbe.waitUntil { "冲刺小队（我的）" in UiProbe.texts(screen) }
        assertTrue("1 小时" in UiProbe.texts(screen))

        TestAccounts.signIn(b)
        val vmB = TeamViewModel()
        // The code is sent lowercased and padded with spaces, so this join only succeeds if the
        // code is trimmed and matched without regard to case.
        vmB.join(" ${code.lowercase()} ")
        UiProbe.waitUntil { vmB.myTeam?.joined == true }
        assertEquals(2, vmB.myTeam!!.team!!.memberCount)
        // B sees both members, with A listed first and B itself second.
        assertEquals(listOf(false, true), vmB.myTeam!!.members.map { it.isMe })

        // A's session is restored so the leave taps on A's screen act for A. Afterwards, ownership
        // is expected to pass to B, the only member left.
        TestAccounts.signIn(a)
        UiProbe.click(screen, "退出小队")
        UiProbe.click(screen, "确定")
        UiProbe.waitUntil { vmA.myTeam?.joined == false }
        assertEquals(b.id, state.teams.teamOf(b.id)!!.ownerId)
    }

    @Test
    fun joiningWithABadCodeShowsTheError() {
        val a = TestAccounts.create("tc")
        TestAccounts.signIn(a)
        val vm = TeamViewModel()
        val screen = show(vm)
        UiProbe.waitUntil { vm.myTeam != null }
        vm.join("ZZZZ99")
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "邀请码无效" }
        assertFalse(vm.myTeam!!.joined)
    }
}

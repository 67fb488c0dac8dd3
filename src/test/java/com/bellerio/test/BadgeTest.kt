package com.bellerio.test

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.NEW_USER_COINS
import backend.TestServer
import backend.TodoRec
import com.bellerio.test.ui.screens.BadgeScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.BadgeViewModel
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/** Badges: browsing by category, the reveal of new badges, their coin burst and the claim. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class BadgeTest {
    /**
     * With the choreographer paused, frames (and so the animations) run only as this moves the
     * clock, 16 ms a step, and the view model's delays keep pace with what is drawn.
     */
    private fun until(message: String, condition: () -> Boolean) = UiProbe.waitUntil(timeoutMs = 30_000, message = message) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        condition()
    }

    /**
     * The paused choreographer outlives the test otherwise; and frames still due when the looper is
     * reset would leave Compose's main dispatcher waiting for them in every later test.
     */
    @After
    fun resumeChoreographer() {
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    }

    @Test
    fun revealsNewBadgesBurstsAndClaimsTheirCoins() {
        val user = TestAccounts.create("badge")
        synchronized(TestServer.backend) {
            val state = TestServer.backend.state
            state.todos += TodoRec(state.newId().toInt(), user.id, "读书", isCompleted = true)
        }
        TestAccounts.signIn(user)
        ShadowChoreographer.setPaused(true)
        val vm = BadgeViewModel()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { BadgeScreen(vm, user.id.toString(), {}) } }

        until("reveal") { "获得新勋章 1/1" in UiProbe.texts(activity) }
        assertTrue("初出茅庐" in UiProbe.texts(activity))
        until("summary") { "解锁 1 枚新勋章" in UiProbe.texts(activity) }
        assertTrue("+20 金币" in UiProbe.texts(activity))

        UiProbe.click(activity, "收下金币")
        assertEquals(20, vm.pendingBurst!!.coins)
        val expected = NEW_USER_COINS + 20
        until("claim") { user.rec.coins == expected && vm.coinBalance == expected }
        until("claimed locally") { vm.overview!!.pending!!.isEmpty() }
        assertEquals(true, vm.overview!!.badges!!.first { it.code == "todo_1" }.seen)

        // Categories are pages: the focus page shows its own badges.
        UiProbe.click(activity, "专注 0/3")
        until("focus page") { "专注入门" in UiProbe.texts(activity) }
    }
}

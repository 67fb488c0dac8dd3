/*
 * Drives ActivityScreen and ChallengeScreen in Robolectric activities against the TestServer
 * backend. Focus sessions, points and challenge sign-ups are written straight into backend.state
 * under the backend lock before each screen is built. host wraps a composable in the theme inside
 * a fresh activity and lets it settle; the tests then poll UiProbe.texts and click by visible
 * text. The tests cover joining an activity, the rewarded-ad card, the challenge status with its
 * next-period sign-up, and how guests are sent to sign in.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import backend.FocusRec
import backend.NEW_USER_COINS
import backend.TestServer
import backend.activities
import com.bellerio.test.ui.screens.ActivityScreen
import com.bellerio.test.ui.screens.ChallengeScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.ActivityViewModel
import com.bellerio.test.viewmodel.AdViewModel
import com.bellerio.test.viewmodel.ChallengeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/** Activities, the challenge and the rewarded-ad card against the stand-in. */
@RunWith(AppTestRunner::class)
class ActivityScreenTest {
    /**
     * Read once when the test object is built, unlike a getter that reads it again on every use.
     */
    private val backend = TestServer.backend

    /**
     * Builds and sets up a fresh activity, sets the composable as its content and idles the main
     * looper, so the first texts are present when the caller reads them.
     */
    private fun host(content: @Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent { TestTheme { content() } }
            UiProbe.idle()
        }

    /** A finished focus session of [account] on [day], in the stand-in. */
    private fun focus(account: TestAccount, seconds: Int, day: LocalDate = LocalDate.now()) = synchronized(backend) {
        // Pinned to 08:00 on the given day, so the session falls inside that calendar day whatever
        // time the test runs.
        val at = day.atTime(8, 0)
        backend.state.focus += FocusRec(backend.state.newId(), account.id, "", at, seconds, at, seconds)
    }

    @Test
    fun browseOpenAndJoinAnActivity() {
        val account = TestAccounts.create("act")
        // 1800 seconds is the 30 minutes a day the activity asks for, so today counts as the one
        // met day shown below.
        focus(account, 1800)
        TestAccounts.signIn(account)
        var refreshed = 0
        val vm = ActivityViewModel()
        val ads = AdViewModel()
        // The last callback counts refreshes; a successful join is expected to trigger exactly
        // one.
        val activity = host { ActivityScreen(vm, ads, account.id.toString(), {}, {}, {}, { refreshed++ }) }
        UiProbe.waitUntil { "专注打卡周" in UiProbe.texts(activity) }

        UiProbe.click(activity, "专注打卡周")
        UiProbe.waitUntil { "已达标 1 / 5 天" in UiProbe.texts(activity) }
        assertTrue(UiProbe.texts(activity).containsAll(listOf("参与要求", "每天专注 30 分钟", "完成即得 100 积分", "30分")))
        UiProbe.click(activity, "立即报名")
        // One day met of five: the days left after today can still reach them only until Wednesday.
        val status = if (1 + 7 - LocalDate.now().dayOfWeek.value >= 5) "进行中，继续加油" else "本期未能达标"
        UiProbe.waitUntil { refreshed == 1 && status in UiProbe.texts(activity) }
        // Read under the lock, because the backend writes these sets while it serves requests.
        synchronized(backend) { assertTrue(backend.state.activities.joined.values.any { account.id in it }) }
    }

    @Test
    fun adCardShowsThatAdsAreNotAvailable() {
        val account = TestAccounts.create("ad")
        TestAccounts.signIn(account)
        val vm = ActivityViewModel()
        val ads = AdViewModel()
        val activity = host { ActivityScreen(vm, ads, account.id.toString(), {}, {}, {}, {}) }
        // A new account starts with all five of today's ad views left.
        UiProbe.waitUntil { "每次 +20 金币 · 今日剩余 5/5 次" in UiProbe.texts(activity) }
        UiProbe.click(activity, "去观看")
        UiProbe.waitUntil { "广告功能即将上线，敬请期待" in UiProbe.texts(activity) }
        // Tapping the card only shows the not-available message, so the balance stays at the
        // new-user amount.
        assertEquals(NEW_USER_COINS, account.rec.coins)
    }

    @Test
    fun challengeBoardMyStatusAndSignUp() {
        val account = TestAccounts.create("ch")
        // 本期参赛，且开赛以来每天都专注满 60 分钟
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        // One 60-minute session a day from Monday through today. On a Wednesday dayOfWeek.value is
        // 3, so days 0..2 cover Monday to Wednesday.
        for (day in 0..LocalDate.now().dayOfWeek.value - 1) focus(account, 3600, monday.plusDays(day.toLong()))
        synchronized(backend) {
            // 50 points and a sign-up for the period keyed by this week's Monday make the account
            // an active entrant with enough points to pay for the next period.
            account.rec.totalPoints = 50
            backend.state.activities.challengeSignups.getOrPut(monday) { mutableSetOf() } += account.id
        }
        TestAccounts.signIn(account)
        var refreshed = 0
        val vm = ChallengeViewModel()
        val activity = host { ChallengeScreen(vm, account.id.toString(), {}, {}, { refreshed++ }) }
        UiProbe.waitUntil { UiProbe.texts(activity).any { it.startsWith("坚持中 · 专注") } }

        // Signing up for the next period costs 20 points, so 50 drops to the 30 checked below.
        UiProbe.click(activity, "报名下一期（20 积分）")
        UiProbe.waitUntil { refreshed == 1 && "已报名" in UiProbe.texts(activity) }
        assertEquals(30, account.rec.totalPoints)
    }

    @Test
    fun guestsAreSentToSignInAndCannotJoin() {
        // With no session and a null user id, the screens show login prompts instead of user data.
        TestAccounts.signOut()
        var auth = 0
        val vm = ActivityViewModel()
        val page = host { ActivityScreen(vm, AdViewModel(), null, {}, {}, { auth++ }, {}) }
        UiProbe.click(page, "去登录")
        assertEquals(1, auth)
        // 直接报名的游客由后端拒绝
        vm.join(1)
        // A join from a guest still reaches the backend, which rejects it; the app reports this in
        // a toast.
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "登录已失效，请重新登录" }

        // A second activity for the challenge screen; its sign-in prompt uses the same counter, so
        // the count reaches 2.
        val challenge = host { ChallengeScreen(ChallengeViewModel(), null, {}, { auth++ }, {}) }
        UiProbe.waitUntil { "登录后报名" in UiProbe.texts(challenge) }
        UiProbe.click(challenge, "登录后报名")
        assertEquals(2, auth)
    }
}

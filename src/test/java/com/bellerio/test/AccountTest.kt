/*
 * Exercises the account flows of UserViewModel against the in-process TestServer backend:
 * registration with an e-mail code, password login, recovery and password reset, restoring a
 * stored session, a revoked token, logout, dropping of answers that arrive after a sign-out clear,
 * and the sign-up screen inside a Robolectric activity. Every test starts signed out, creates its
 * own accounts through TestAccounts and polls view-model fields with UiProbe.waitUntil, because
 * each call answers asynchronously. What was persisted is read back through SessionStore.current's
 * snapshot(), whose first value is the token and whose second is the cached user.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import backend.lastEmailCode
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.network.EmailCodeScene
import com.bellerio.test.network.PointsNoticeDto
import com.bellerio.test.network.SessionExpiryNotifier
import com.bellerio.test.ui.screens.LoginRegisterScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.PenaltyViewModel
import com.bellerio.test.viewmodel.PointsNoticeViewModel
import com.bellerio.test.viewmodel.StatsViewModel
import com.bellerio.test.viewmodel.StreakViewModel
import com.bellerio.test.viewmodel.UserViewModel
import com.bellerio.test.viewmodel.VipNoticeViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** Account jobs through UserViewModel (and the sign-in screen) against the stand-in backend. */
@RunWith(AppTestRunner::class)
class AccountTest {
    /**
     * A getter, so each use reads TestServer.backend again instead of keeping the instance seen
     * when the test object was built.
     */
    private val backend get() = TestServer.backend

    /**
     * Runs before every test, so no session and no pending expiry notice carries over from an
     * earlier test on the shared backend.
     */
    @Before
    fun signedOut() {
        TestAccounts.signOut()
        SessionExpiryNotifier.resetForTests()
    }

    /**
     * Asks the view model to send a code for the given scene, waits for the callback and asserts
     * it reported success, using codeMessage as the failure text. It then reads the code the
     * backend recorded for that address; the !! fails the test if none was recorded.
     */
    private fun codeFor(vm: UserViewModel, email: String, scene: String): String {
        var sent: Boolean? = null
        vm.sendEmailCode(email, scene) { sent = it }
        // The callback may come later on another path, so null means the backend has not answered
        // yet.
        UiProbe.waitUntil(message = "code sent") { sent != null }
        assertEquals(vm.codeMessage, true, sent)
        return backend.lastEmailCode(email)!!
    }

    @Test
    fun registerWithEmailCodeSignsInAndStoresTheSession() {
        val vm = UserViewModel()
        // The full nanoTime keeps the address unique among all the accounts the tests create on
        // the one backend.
        val email = "reg${System.nanoTime()}@example.com"
        // No code has been sent yet, so "12" cannot match and registration must fail. The % 100000
        // keeps the suffix to at most five digits: 123456789012 gives "reg89012".
        vm.register("reg${System.nanoTime() % 100000}", email, "secret123", "12")
        // Both conditions are needed, because the error must be read only after the request has
        // finished.
        UiProbe.waitUntil { !vm.isLoading && vm.errorMessage != null }
        assertEquals("验证码错误或已过期", vm.errorMessage)

        val code = codeFor(vm, email, EmailCodeScene.REGISTER)
        // A fresh nanoTime suffix gives a username different from the rejected attempt.
        vm.register("reg${System.nanoTime() % 100000}", email, "secret123", code)
        UiProbe.waitUntil { vm.currentUser != null }
        assertEquals(email, vm.currentUser!!.email)
        assertEquals("注册成功！已赠送 50 金币", vm.registerGiftNotice)
        // The token the view model holds must be the one written to the session store, not just
        // kept in memory.
        assertEquals(vm.authToken, runBlocking { SessionStore.current!!.snapshot().first })
    }

    @Test
    fun loginRejectsAWrongPasswordAndAcceptsTheRightOne() {
        val account = TestAccounts.create("login")
        val vm = UserViewModel()
        vm.login(account.rec.username, "wrong-password")
        UiProbe.waitUntil { !vm.isLoading && vm.errorMessage != null }
        assertEquals("用户名或密码错误", vm.errorMessage)
        assertNull(vm.currentUser)

        vm.login(account.rec.username, TestAccounts.PASSWORD)
        UiProbe.waitUntil { vm.currentUser != null }
        assertEquals(account.id.toString(), vm.currentUser!!.id)
        // A password login counts as synced with the server, just as a restored session does after
        // its refresh.
        assertTrue(vm.isUserSyncedFromServer)
    }

    @Test
    fun recoverByEmailCodeAndResetThePassword() {
        val account = TestAccounts.create("recover")
        val vm = UserViewModel()
        val code = codeFor(vm, account.rec.email, EmailCodeScene.RECOVER)
        var found: Pair<String, String>? = null
        // A code that cannot match must set recoverError without calling the callback, so found
        // stays null until the right code is tried.
        vm.verifyRecoverCode(account.rec.email, "999999x") { name, token -> found = name to token }
        UiProbe.waitUntil { vm.recoverError != null }
        vm.verifyRecoverCode(account.rec.email, code) { name, token -> found = name to token }
        UiProbe.waitUntil { found != null }
        assertEquals(account.rec.username, found!!.first)

        var reset = false
        // The second value the recovery callback gave is the reset token that resetPassword needs.
        // Logging in with the new password afterwards proves the reset took effect on the backend.
        vm.resetPassword(account.rec.email, found!!.second, "newpass99") { reset = true }
        UiProbe.waitUntil { reset }
        vm.login(account.rec.username, "newpass99")
        UiProbe.waitUntil { vm.currentUser != null }
    }

    @Test
    fun restoresTheStoredSessionAndRefreshesTheUser() {
        val account = TestAccounts.create("restore")
        TestAccounts.signIn(account)
        // Changed under the backend lock after sign-in, so 321 can only reach the new view model
        // through its refresh from the server, not from the stored user.
        synchronized(backend) { account.rec.coins = 321 }
        val vm = UserViewModel()
        UiProbe.waitUntil { vm.isUserSyncedFromServer }
        assertEquals(321, vm.currentUser!!.coins)
    }

    @Test
    fun aRejectedTokenLogsOutWithANotice() {
        val account = TestAccounts.create("expired")
        TestAccounts.signIn(account)
        val vm = UserViewModel()
        UiProbe.waitUntil { vm.isUserSyncedFromServer }
        // After revocation the backend rejects the stored token, so the refresh below fails as an
        // expired session.
        synchronized(backend) { backend.state.revokeTokens(account.rec) }
        vm.refreshCurrentUser()
        // The notice comes first; the stored session is cleared after it.
        UiProbe.waitUntil { vm.sessionExpiredNotice != null && runBlocking { SessionStore.current!!.snapshot().first } == null }
        // Besides the notice and the cleared store, the in-memory user is gone too.
        assertNull(vm.currentUser)
    }

    @Test
    fun logOutClearsTheSession() {
        val account = TestAccounts.create("logout")
        TestAccounts.signIn(account)
        val vm = UserViewModel()
        UiProbe.waitUntil { vm.isUserSyncedFromServer }
        vm.logout()
        // The second value of the snapshot is the cached user; waiting for it to turn null shows
        // logout reached the store.
        UiProbe.waitUntil { runBlocking { SessionStore.current!!.snapshot().second } == null }
        assertNull(vm.currentUser)
        // A fresh view model finds no user either, because it reads the cleared store.
        assertNull(UserViewModel().currentUser)
    }

    @Test
    fun signOutClearsDropTheAnswersOfLoadsStillInFlight() {
        val account = TestAccounts.create("inflight")
        TestAccounts.signIn(account)
        // Seeds a VIP grant and a friend-gift coin notice, so the loads below would return
        // non-empty data if their answers were not dropped.
        backend.state.grantVip(account.rec, 7, "LOTTERY")
        backend.state.addCoins(account.rec, 20, PointsNoticeDto.TYPE_FRIEND_GIFT, "收到好友赠送")
        val vip = VipNoticeViewModel()
        val points = PointsNoticeViewModel()
        val penalty = PenaltyViewModel()
        val boost = BoostViewModel()
        val stats = StatsViewModel()
        val streak = StreakViewModel()
        // The stand-in answers only once its lock is free, so every load is still in flight when
        // the app's sign-out clears run.
        synchronized(backend) {
            vip.loadNotices()
            points.loadNotices()
            penalty.loadStatus()
            boost.refresh()
            stats.refresh()
            streak.loadStreak()
            // Each view model is cleared while the lock is still held, which is before any of
            // their requests can be answered.
            listOf(vip::clear, points::clear, penalty::clear, boost::clear, stats::clear, streak::clear).forEach { it() }
        }
        // Only these four expose a loading flag, so the wait covers them; the pause that follows
        // gives the late answers for boost and streak time to land.
        UiProbe.waitUntil { !vip.isLoading && !points.isLoading && !penalty.isLoading && !stats.isLoading }
        UiProbe.settle(500)
        assertTrue(vip.notices.isEmpty() && points.notices.isEmpty())
        // All five nullable results must still be empty after the late answers arrive.
        assertEquals(listOf(null, null, null, null, null), listOf(penalty.status, boost.summary, stats.report, stats.loadError, streak.streak))
    }

    @Test
    fun savingATokenWithoutAUserDropsTheCachedUser() {
        val account = TestAccounts.create("nouser")
        TestAccounts.signIn(account)
        val store = SessionStore.current!!
        // Saving a token with a null user must replace the user cached by signIn, not keep it.
        runBlocking(Dispatchers.IO) { store.save(account.token, null) }
        assertEquals(account.token to null, runBlocking { store.snapshot() })
    }

    @Test
    fun signUpScreenChecksPasswordsThenRegistersAndShowsTheGift() {
        val vm = UserViewModel()
        var closed = false
        // A bare ComponentActivity hosts the composable screen. onBack only flips closed, so the
        // final wait can tell the gift dialog closed the screen.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { LoginRegisterScreen(viewModel = vm, onBack = { closed = true }) } }
        UiProbe.idle()
        // Switches the screen from login to register mode before the register fields exist.
        UiProbe.click(activity, "没有账号？去注册")
        val email = "screen${System.nanoTime()}@example.com"
        UiProbe.type(activity, "用户名", "screen${System.nanoTime() % 100000}")
        UiProbe.type(activity, "邮箱", email)
        UiProbe.click(activity, "发送验证码")
        // The code is sent asynchronously, so the test waits until the backend has recorded one
        // for this address.
        UiProbe.waitUntil { backend.lastEmailCode(email) != null }
        UiProbe.type(activity, "邮箱验证码", backend.lastEmailCode(email)!!)
        // "123" is shorter than six characters and fails the length check first, before the two
        // passwords are compared.
        UiProbe.type(activity, "密码", "123")
        UiProbe.type(activity, "确认密码", "123")
        UiProbe.click(activity, "注册")
        assertTrue("密码至少 6 位" in UiProbe.texts(activity))
        UiProbe.type(activity, "密码", "secret123")
        // Passwords of valid length that differ fail the match check next.
        UiProbe.type(activity, "确认密码", "secret124")
        UiProbe.click(activity, "注册")
        assertTrue("两次输入的密码不一致" in UiProbe.texts(activity))
        UiProbe.type(activity, "确认密码", "secret123")
        UiProbe.click(activity, "注册")
        // Only a valid form reaches the backend; the gift notice appears once registration
        // succeeds.
        UiProbe.waitUntil { "注册成功！已赠送 50 金币" in UiProbe.texts(activity) }
        assertNotNull(vm.currentUser)
        // Dismissing the gift notice calls onBack, which the wait below detects.
        UiProbe.click(activity, "知道了")
        UiProbe.waitUntil { closed }
    }
}

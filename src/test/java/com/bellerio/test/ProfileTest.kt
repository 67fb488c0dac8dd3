/*
 * Drives the profile area through UserViewModel and the profile, detail, VIP and gift-VIP screens.
 * It covers the summary and its entry callbacks, guest redirects to login, editing the nickname
 * and bio, uploading an avatar from a picked image, paid and unpaid VIP recharge, and gifting VIP
 * to another account. signedIn creates and signs in an account, then waits until the view model
 * has synced the user from the server. host composes content in a fresh activity inside TestTheme.
 * TestServer.paid decides whether a payment counts as paid. tearDown resets it to false and signs
 * out, so the next test starts unpaid and signed out.
 */
package com.bellerio.test

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import backend.UNPAID_MESSAGE
import com.bellerio.test.ui.screens.GiftVipScreen
import com.bellerio.test.ui.screens.ProfileDetailScreen
import com.bellerio.test.ui.screens.ProfileScreen
import com.bellerio.test.ui.screens.VipScreen
import com.bellerio.test.ui.screens.pickAndUploadAvatar
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.MallViewModel
import com.bellerio.test.viewmodel.UserViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate

/** The profile tab, profile details, avatar, VIP recharge and gift, through UserViewModel and the screens. */
@RunWith(AppTestRunner::class)
class ProfileTest {
    /**
     * Records which navigation callbacks fired, in the order they fired.
     */
    private val opened = mutableListOf<String>()

    @After
    fun tearDown() {
        TestServer.paid = false
        TestAccounts.signOut()
    }

    private fun signedIn(prefix: String): Pair<TestAccount, UserViewModel> {
        val account = TestAccounts.create(prefix)
        TestAccounts.signIn(account)
        val vm = UserViewModel()
        // Waiting for the sync makes currentUser reflect the server record before any screen reads
        // it.
        UiProbe.waitUntil(message = "session restored") { vm.isUserSyncedFromServer }
        return account to vm
    }

    private fun host(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
            setContent { TestTheme(content) }
            UiProbe.idle()
        }

    /**
     * Each callback appends its name to opened. friendUnread, friendCount and the badge numbers
     * are shown as the texts "3", "5 位好友" and "已解锁 2 / 10".
     */
    private fun profile(vm: UserViewModel) = host {
        ProfileScreen(
            vm, { opened += "login" }, { opened += "detail" }, { opened += "help" }, { opened += "about" },
            { opened += "settings" }, { opened += "vip" }, { opened += "mall" }, { opened += "share" },
            { opened += "badges" }, { opened += "activities" }, { opened += "friends" },
            friendUnread = 3, friendCount = 5, badgeUnlocked = 2, badgeTotal = 10,
            onNavigateToCost = { opened += "cost" },
        )
    }

    @Test
    fun profileSummaryOpensEveryEntry() {
        val (account, vm) = signedIn("prof")
        // The record is changed directly on the backend. refreshCurrentUser pulls the new values
        // into the view model, and the screen shows 42 once they arrive.
        account.rec.totalPoints = 180
        account.rec.currentPoints = 80
        account.rec.coins = 42
        vm.refreshCurrentUser()
        val activity = profile(vm)
        UiProbe.waitUntil { "42" in UiProbe.texts(activity) }
        val texts = UiProbe.texts(activity)
        listOf(account.rec.nickname, "Lv.1", "80 / 100", "180", "开通会员，解锁更多特权", "已解锁 2 / 10", "5 位好友", "3")
            .forEach { assertTrue("$it in $texts", it in texts) }
        // Each entry is clicked in turn. The nickname opens details, and "我的资产" reaches
        // onNavigateToCost.
        listOf(account.rec.nickname, "开通会员", "我的徽章", "我的好友", "积分商城", "活动中心", "分享有礼", "我的资产", "帮助与反馈", "设置", "关于应用")
            .forEach { UiProbe.click(activity, it) }
        // The list must match the clicks one for one and in the same order.
        assertEquals(listOf("detail", "vip", "badges", "friends", "mall", "activities", "share", "cost", "help", "settings", "about"), opened)
        // 退出登录先确认
        UiProbe.click(activity, "退出登录")
        // Logout takes effect only after "确定". Then currentUser is null and the summary shows
        // "未登录".
        UiProbe.click(activity, "确定")
        assertNull(vm.currentUser)
        assertTrue("未登录" in UiProbe.texts(activity))
    }

    @Test
    fun guestIsSentToLogin() {
        TestAccounts.signOut()
        val activity = profile(UserViewModel())
        // Signed out, each of these four entries must call the login callback instead of its own.
        listOf("点击登录", "开通会员", "我的徽章", "我的好友").forEach { UiProbe.click(activity, it) }
        assertEquals(listOf("login", "login", "login", "login"), opened)
        assertFalse("退出登录" in UiProbe.texts(activity))
    }

    @Test
    fun editNicknameAndBio() {
        val (account, vm) = signedIn("edit")
        val activity = host { ProfileDetailScreen(vm, BoostViewModel(), MallViewModel(), {}, {}) }
        assertTrue(account.rec.email in UiProbe.texts(activity))
        UiProbe.type(activity, "昵称", "新的昵称")
        UiProbe.type(activity, "个人简介", "每天专注两小时")
        UiProbe.click(activity, "保存修改")
        // The test waits on the bio in the record before checking the nickname, then waits until
        // the view model holds the new nickname too.
        UiProbe.waitUntil { account.rec.bio == "每天专注两小时" }
        assertEquals("新的昵称", account.rec.nickname)
        UiProbe.waitUntil { vm.currentUser?.nickname == "新的昵称" }

        // 空昵称：后端拒绝，资料不变，提示显示在页面上
        UiProbe.type(activity, "昵称", "  ")
        UiProbe.click(activity, "保存修改")
        UiProbe.waitUntil { vm.profileMessage != null }
        assertEquals("昵称不能为空", vm.profileMessage)
        assertEquals("新的昵称", account.rec.nickname)
        assertTrue("昵称不能为空" in UiProbe.texts(activity))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun uploadAvatar() {
        val (account, vm) = signedIn("avatar")
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "picked.png")
        // A 900x600 blue PNG is written to the cache directory to serve as the picked image.
        val bitmap = Bitmap.createBitmap(900, 600, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // 更换头像 → 系统选图 → 预览 → 上传
        val activity = host { ProfileDetailScreen(vm, BoostViewModel(), MallViewModel(), {}, {}) }
        UiProbe.click(activity, "更换头像")
        // "更换头像" starts the picker for a result. receiveResult answers it with the file's URI, as
        // if the user had chosen it.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        UiProbe.idle()
        UiProbe.click(activity, "上传")
        // The upload is done once the view model has an avatar URL. That URL must equal the one
        // the backend stored.
        UiProbe.waitUntil { vm.currentUser?.avatarUrl != null }
        assertEquals(account.rec.avatarUrl, vm.currentUser?.avatarUrl)
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast())
        // 上传的是缩小后的 JPEG
        val uploaded = java.net.URL(account.rec.avatarUrl).readBytes()
        val decoded = android.graphics.BitmapFactory.decodeByteArray(uploaded, 0, uploaded.size)
        assertEquals(512, decoded.width)
        assertEquals(0xFF.toByte(), uploaded[0])

        // Called directly with a file that does not exist, the upload helper must report the read
        // failure in a toast.
        runBlocking { pickAndUploadAvatar(app, vm, Uri.fromFile(File(app.cacheDir, "missing.png"))) }
        assertEquals("图片读取失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun vipRechargeWhenPaidAddsTheRecord() {
        val (account, vm) = signedIn("vip")
        // With paid set, the ¥12.00 plan succeeds and adds 30 days from today to both the record
        // and the view model.
        TestServer.paid = true
        val activity = host { VipScreen(vm, {}) }
        UiProbe.click(activity, "开通会员 ¥12.00")
        UiProbe.waitUntil { !vm.isRecharging }
        assertEquals(LocalDate.now().plusDays(30), account.rec.vipExpiry)
        assertEquals(LocalDate.now().plusDays(30), vm.currentUser?.vipExpiryDate)
        assertEquals(listOf(30), vm.rechargeRecords.map { it.days })
        assertTrue("会员生效中" in UiProbe.texts(activity))

        // 充值记录在资料页从后端读回
        val fresh = UserViewModel()
        UiProbe.waitUntil { fresh.isUserSyncedFromServer }
        val detail = host { ProfileDetailScreen(fresh, BoostViewModel(), MallViewModel(), {}, {}) }
        UiProbe.waitUntil { fresh.rechargeRecords.isNotEmpty() }
        assertTrue("¥12.00" in UiProbe.texts(detail))
        assertTrue("30 天会员" in UiProbe.texts(detail))
    }

    @Test
    fun unpaidRechargeLeavesVipUnchanged() {
        val (account, vm) = signedIn("unpaid")
        val activity = host { VipScreen(vm, {}) }
        // With paid still false, the annual plan paid through "支付宝" is answered with
        // UNPAID_MESSAGE. No expiry is set and no record is added.
        UiProbe.click(activity, "年度会员")
        UiProbe.click(activity, "支付宝")
        UiProbe.click(activity, "开通会员 ¥98.00")
        UiProbe.waitUntil { vm.rechargeMessage != null }
        assertEquals(UNPAID_MESSAGE, vm.rechargeMessage)
        assertTrue(UNPAID_MESSAGE in UiProbe.texts(activity))
        assertNull(account.rec.vipExpiry)
        assertNull(vm.currentUser?.vipExpiryDate)
        assertTrue(vm.rechargeRecords.isEmpty())
    }

    @Test
    fun rechargeWithoutSessionIsRefused() {
        TestAccounts.signOut()
        val vm = UserViewModel()
        var result: Boolean? = null
        // With no session, the callback gets false at once, and the view model never enters the
        // recharging state.
        vm.rechargeVip(30, 12.0) { result = it }
        assertEquals(false, result)
        assertEquals("请先登录后再开通会员", vm.rechargeMessage)
        assertFalse(vm.isRecharging)
    }

    @Test
    fun giftVipToFriend() {
        val (_, vm) = signedIn("giver")
        val friend = TestAccounts.create("friend")
        val activity = host { GiftVipScreen(vm, friend.id.toLong(), friend.rec.nickname, null, {}) }
        // The first gift is made while unpaid, so it shows UNPAID_MESSAGE and the friend gets no
        // VIP.
        UiProbe.click(activity, "赠送 ¥12.00")
        UiProbe.waitUntil { UNPAID_MESSAGE in UiProbe.texts(activity) }
        assertNull(friend.rec.vipExpiry)

        TestServer.paid = true
        UiProbe.click(activity, "季度会员")
        UiProbe.click(activity, "赠送 ¥30.00")
        val expiry = LocalDate.now().plusDays(90)
        // After paid is set, the quarterly plan at ¥30.00 gives the friend 90 days. The
        // confirmation names the friend and an expiry of today plus 90 days.
        UiProbe.waitUntil { "已为 ${friend.rec.nickname} 赠送 90 天会员，到期日 $expiry" in UiProbe.texts(activity) }
        assertEquals(expiry, friend.rec.vipExpiry)
        // The gift must also leave the friend exactly one VIP notice for 90 days.
        assertNotNull(TestServer.backend.state.vipNotices.singleOrNull { it.userId == friend.id && it.days == 90 })
    }
}

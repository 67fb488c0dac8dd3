/*
 * Checks the mall through MallViewModel and MallScreen: redeeming a product for coins, buying ten
 * blind boxes, the rules list, a VIP's daily free box, and refusals. account() creates and funds
 * an account under the backend lock, then signs it in. showMall hosts the screen and waits until
 * the products are shown and the view model has no work left. clickInDialog searches the latest
 * Android dialog's own window, because UiProbe works on the activity's view tree. Results are
 * checked against the account record and the backend's mall state.
 */
package com.bellerio.test

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import backend.TestServer
import backend.mall
import backend.today
import com.bellerio.test.ui.screens.MallScreen
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.MallViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The mall: redeeming with coins, buying blind boxes, the VIP's free box and the rules. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class MallTest {
    private fun account(coins: Int, vip: Boolean = false) = TestAccounts.create("mall").also {
        synchronized(TestServer.backend) {
            it.rec.coins = coins
            // A VIP is given an expiry three days ahead.
            if (vip) it.rec.vipExpiry = today().plusDays(3)
        }
        TestAccounts.signIn(it)
    }

    private fun showMall(vm: MallViewModel, coins: Int, isVip: Boolean = false, onPurchased: () -> Unit = {}): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The balance and VIP flag are passed to the screen as fixed values. onPurchased is the
        // only callback the tests observe.
        activity.setContent { TestTheme { MallScreen(vm, coins, isVip, {}, onPurchased, {}, {}) } }
        // The inventory loads last; its answer would overwrite a count bought before it arrives.
        UiProbe.waitUntil(message = "products") { "7 天会员" in UiProbe.texts(activity) && UiProbe.workDone(vm) }
        return activity
    }

    /** Clicks the button holding [text] in the latest dialog, whose title may hold the same text. */
    private fun clickInDialog(text: String) {
        // walk collects every view under the dialog's decor view, depth first.
        val views = mutableListOf<View>()
        fun walk(v: View) {
            views += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(ShadowDialog.getLatestDialog().window!!.decorView)
        val all = mutableListOf<SemanticsNode>()
        fun collect(n: SemanticsNode) {
            all += n
            n.children.forEach(::collect)
        }
        // The first view that is a ViewRootForTest is the dialog's Compose root. Its unmerged
        // semantics tree keeps each text node separate.
        collect((views.first { it is ViewRootForTest } as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)
        // For each node showing the text, the code climbs its parents to the nearest OnClick
        // action. A title with no clickable ancestor gives null and is skipped. firstNotNullOf
        // throws if no match is clickable.
        all.filter { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick) } }
            .action!!()
        // idle runs the work that the click starts.
        UiProbe.idle()
    }

    @Test
    fun redeemsAProductWithCoins() {
        val user = account(500)
        var purchased = false
        val activity = showMall(MallViewModel(), 500) { purchased = true }

        UiProbe.click(activity, "兑换")
        // The confirmation states the price of 300 coins. Redeeming takes the balance from 500 to
        // 200 and makes the account VIP.
        assertTrue("使用 300 金币兑换「7 天会员」？" in UiProbe.texts(activity))
        clickInDialog("确认兑换")
        UiProbe.waitUntil(message = "redeemed") { purchased }

        assertEquals(200, user.rec.coins)
        assertTrue(user.rec.isVip)
        assertEquals("兑换成功：7 天会员", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun buysTenBlindBoxes() {
        val user = account(150)
        val vm = MallViewModel()
        val activity = showMall(vm, 150)

        // Ten boxes cost 100 coins, so the balance goes from 150 to 50 and the backend records 10
        // boxes.
        UiProbe.click(activity, "买 10 个 · 100 金币")
        UiProbe.waitUntil(message = "boxes bought") { vm.blindBoxCount == 10 }

        assertEquals(50, user.rec.coins)
        assertEquals(10, TestServer.backend.state.mall.boxes[user.id])
    }

    @Test
    fun showsTheBlindBoxRulesByPrizeValue() {
        account(0)
        val activity = showMall(MallViewModel(), 0)

        UiProbe.click(activity, "规则")
        UiProbe.waitUntil(message = "rules") { UiProbe.texts(activity).containsAll(listOf("幸运盲盒规则", "500 金币大奖", "5 金币")) }
        val texts = UiProbe.texts(activity)
        // indexOf matches whole texts, so "50 金币" does not match "500 金币大奖". The prizes must
        // appear in falling value: 500, then 50, then 5.
        assertTrue(texts.indexOf("500 金币大奖") < texts.indexOf("50 金币"))
        assertTrue(texts.indexOf("50 金币") < texts.indexOf("5 金币"))
    }

    @Test
    fun vipClaimsOneFreeBoxADay() {
        val user = account(0, vip = true)
        val vm = MallViewModel()
        val activity = showMall(vm, 0, isVip = true)

        UiProbe.click(activity, "会员每日免费领 1 个盲盒")
        // After the claim, the button text changes to say today's free box is taken, and the count
        // becomes 1.
        UiProbe.waitUntil(message = "free box") { "今日免费盲盒已领取" in UiProbe.texts(activity) }
        assertEquals(1, vm.blindBoxCount)

        // A second claim the same day is refused and the inventory reloaded.
        vm.claimFreeBox()
        UiProbe.waitUntil(message = "refusal") { ShadowToast.getTextOfLatestToast() == "今日免费盲盒已领取，明天再来" }
        // The refused claim leaves one box, both in the backend and in the reloaded view model.
        assertEquals(1, TestServer.backend.state.mall.boxes[user.id])
        assertEquals(1, vm.blindBoxCount)
    }

    @Test
    fun refusalsReachTheUserAndChangeNothing() {
        val user = account(50)
        val vm = MallViewModel()
        // No screen is hosted in this test, so refresh loads the products.
        vm.refresh()
        UiProbe.waitUntil(message = "products") { vm.products.isNotEmpty() }

        // The stand-in answers success:false (status 200) when the coins do not reach the price.
        var updated = false
        // The first product costing more than the balance of 50 forces the refusal.
        vm.redeem(vm.products.first { it.coins > 50 }) { updated = true }
        // redeemingId going back to null marks the call as finished. The message carries the
        // refusal.
        UiProbe.waitUntil(message = "redeem answer") { vm.redeemingId == null && vm.message != null }
        assertTrue(vm.message!!.startsWith("金币不足"))
        assertFalse(updated)
        assertEquals(50, user.rec.coins)
        assertFalse(user.rec.isVip)

        vm.clearMessage()
        // The account has no boxes, so opening one is refused and no open result is kept.
        vm.openBox(1)
        UiProbe.waitUntil(message = "open answer") { vm.message != null }
        assertEquals("还没有盲盒，先去商城买一个吧", vm.message)
        assertNull(vm.lastOpen)
    }
}

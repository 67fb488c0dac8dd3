/*
 * Hosts MyItemsScreen with fresh MallViewModel and BoostViewModel instances. It checks opening
 * every blind box and sharing the result as a PNG, activating a boost card, and that the share
 * poster's area below the card stays the same for any number of prizes. Inventory is seeded in the
 * backend's mall state under its lock before sign-in. The screen loads that inventory itself, and
 * outcomes are read back from the shown texts and the backend state.
 */
package com.bellerio.test

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.BoostCardRec
import backend.TestServer
import backend.boostMultiplier
import backend.mall
import com.bellerio.test.network.LotteryOpenItem
import com.bellerio.test.network.LotteryOpenResult
import com.bellerio.test.ui.screens.MyItemsScreen
import com.bellerio.test.ui.screens.renderBlindBoxPoster
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.viewmodel.BoostViewModel
import com.bellerio.test.viewmodel.MallViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** My items: opening blind boxes and sharing the result, activating boost cards. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-mdpi")
class MyItemsTest {

    /**
     * onInventoryChanged is passed as the screen's last argument. The boost test uses it to see
     * that activating a card reports a change.
     */
    private fun showMyItems(onInventoryChanged: () -> Unit = {}): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            TestTheme { MyItemsScreen(MallViewModel(), BoostViewModel(), false, {}, {}, onInventoryChanged) }
        }
        return activity
    }

    @Test
    fun opensBlindBoxesAndSharesThePoster() {
        val user = TestAccounts.create("items")
        // Three boxes are seeded, so "全部开启" must bring the backend count down to 0.
        synchronized(TestServer.backend) { TestServer.backend.state.mall.boxes[user.id] = 3 }
        TestAccounts.signIn(user)
        val activity = showMyItems()
        UiProbe.waitUntil(message = "inventory") { "已有盲盒 3 个" in UiProbe.texts(activity) }

        UiProbe.click(activity, "全部开启")
        UiProbe.waitUntil(message = "open result") { "开盒结果" in UiProbe.texts(activity) }
        assertEquals(0, TestServer.backend.state.mall.boxes[user.id])
        assertTrue(UiProbe.texts(activity).any { it.startsWith("共开出价值 ") })

        UiProbe.click(activity, "分享战绩")
        // Sharing starts a chooser whose wrapped intent must send an image/png. The deprecated
        // getParcelableExtra overload is the one that takes only a key.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        // "收下" closes the result dialog.
        UiProbe.click(activity, "收下")
        UiProbe.waitUntil(message = "dialog closed") { "开盒结果" !in UiProbe.texts(activity) }
    }

    @Test
    fun activatesABoostCard() {
        val user = TestAccounts.create("boost")
        synchronized(TestServer.backend) {
            val state = TestServer.backend.state
            // A 1.5x card owned by the user is added with a fresh id.
            state.mall.boostCards += BoostCardRec(state.newId(), user.id, "1.5 倍加速卡", 1.5, 1, "MALL")
        }
        TestAccounts.signIn(user)
        var changed = false
        val activity = showMyItems { changed = true }
        UiProbe.waitUntil(message = "cards") { "1.5 倍加速卡" in UiProbe.texts(activity) }
        assertTrue("当前没有生效的加速卡" in UiProbe.texts(activity))

        UiProbe.click(activity, "使用")
        // Using the card shows a 1.5x bonus, fires the change callback, sets the backend
        // multiplier to 1.5 and leaves no unused card.
        UiProbe.waitUntil(message = "active") { "当前积分加成 1.5倍" in UiProbe.texts(activity) }
        assertTrue(changed)
        // The delta of 0.0 requires an exact match.
        assertEquals(1.5, TestServer.backend.state.boostMultiplier(user.rec), 0.0)
        assertTrue("暂无未使用的加速卡" in UiProbe.texts(activity))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun posterKeepsEveryPrizeRowInsideTheCard() {
        // Below the card (y 1080 on) only the footer is drawn, whatever the number of prizes.
        fun belowCard(prizes: Int): IntArray {
            // Every prize row is the same, so only the number of rows differs between the renders.
            val items = List(prizes) { LotteryOpenItem(prizeName = "金币", prizeValue = 5) }
            val poster = renderBlindBoxPoster(LotteryOpenResult(results = items))
            // Copies the 900x120 block that starts at y 1080 into an array for comparison.
            return IntArray(900 * 120).also { poster.getPixels(it, 0, 900, 0, 1080, 900, 120) }
        }
        // Equal pixels for 1 and 9 prizes show that no prize row reaches below the card.
        assertTrue(belowCard(1).contentEquals(belowCard(9)))
    }
}

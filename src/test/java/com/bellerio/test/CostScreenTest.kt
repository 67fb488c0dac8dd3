/*
 * Drives CostScreen in a bare ComponentActivity by adding an asset, raising its use count, editing
 * its price and deleting it, checking the per-use cost after each step. The cost shown is price
 * divided by uses: 300 / 3 = 100.00, then 300 / 4 = 75.00, then 200 / 4 = 50.00. Each read of
 * texts first forces a measure and layout pass.
 */
package com.bellerio.test

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import com.bellerio.test.ui.screens.CostScreen
import com.bellerio.test.ui.theme.TestTheme
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The asset tracker: add assets, count their uses, see the cost per use, edit and delete. */
@RunWith(AppTestRunner::class)
class CostScreenTest {
    /** Robolectric draws no frames, and the list composes its rows only when measured. */
    private fun texts(activity: ComponentActivity): List<String> {
        // Walks the whole view tree, asking each Compose root to measure and lay out, so the list
        // composes its rows.
        fun measure(v: View) {
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewGroup) for (i in 0 until v.childCount) measure(v.getChildAt(i))
        }
        measure(activity.window.decorView)
        // Idling lets the composition started by that layout finish before the texts are read.
        UiProbe.idle()
        return UiProbe.texts(activity)
    }

    @Test
    fun trackAssetsAndTheirCostPerUse() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { CostScreen(onBack = {}) } }
        UiProbe.idle()

        UiProbe.click(activity, "添加资产")
        UiProbe.type(activity, "资产名称", "耳机")
        UiProbe.type(activity, "购入价格（元）", "300")
        UiProbe.type(activity, "当前使用次数", "3")
        UiProbe.click(activity, "确定")
        assertTrue("每次 ¥100.00" in texts(activity))

        // One click raises the uses from 3 to 4, so the cost per use becomes 300 / 4 = 75.00.
        UiProbe.click(activity, "增加")
        val after = texts(activity)
        listOf("每次 ¥75.00", "300.00 元", "4", "¥75.00").forEach { assertTrue("$it in $after", it in after) }

        // 编辑：点整行
        UiProbe.click(activity, "耳机")
        assertTrue("编辑资产" in texts(activity))
        UiProbe.type(activity, "购入价格（元）", "200")
        UiProbe.click(activity, "确定")
        assertTrue("每次 ¥50.00" in texts(activity))

        // The first 删除 only opens the confirmation; the second click, on the same label in the
        // dialog, deletes the asset.
        UiProbe.click(activity, "删除")
        assertTrue("确定删除这项资产吗？" in texts(activity))
        UiProbe.click(activity, "删除")
        assertFalse("耳机" in texts(activity))
    }
}

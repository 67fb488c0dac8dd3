/*
 * Exercises the share screen against the test backend: the invite link and code it loads, copying
 * the link, and picking a screenshot and submitting it for review. showShare signs an account in
 * and waits until a link under the backend's /s/ path is on screen, since the screen loads it
 * asynchronously. pick writes a file of the wanted size into the cache dir and answers the
 * screen's content picker with that file's URI through the shadow activity. The class runs every
 * test on a tall mdpi screen.
 */
package com.bellerio.test

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import com.bellerio.test.ui.screens.ShareVipScreen
import com.bellerio.test.ui.theme.TestTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Share: the invite link and code, copying it, and the screenshot upload with its review status. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp-mdpi")
class ShareVipTest {
    /**
     * The default account is created anew on each call, so each test gets its own user unless one
     * is passed in.
     */
    private fun showShare(account: TestAccount = TestAccounts.create("share")): ComponentActivity {
        TestAccounts.signIn(account)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { TestTheme { ShareVipScreen(onBack = {}) } }
        // The invite link showing up is the sign that the backend has answered.
        UiProbe.waitUntil(message = "status") { UiProbe.texts(activity).any { it.startsWith("${TestServer.backend.url}/s/") } }
        return activity
    }

    /** Picks a file of [size] bytes through the screen's image picker. */
    private fun pick(activity: ComponentActivity, size: Int) {
        // The byte value is only filler; the size checks depend on the file length alone.
        val file = File(activity.cacheDir, "shot-$size.png").apply { writeBytes(ByteArray(size) { 7 }) }
        UiProbe.click(activity, "选择图片")
        // Clicking the picker must have started an activity for result; taking it from the shadow
        // lets the test answer its intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun showsCopiesTheLinkAndUploadsAScreenshotForReview() {
        val account = TestAccounts.create("share")
        val activity = showShare(account)
        val link = UiProbe.texts(activity).first { it.startsWith("${TestServer.backend.url}/s/") }
        // The invite code shown is the last path segment of the link.
        assertTrue("邀请码 ${link.substringAfterLast('/')}" in UiProbe.texts(activity))

        UiProbe.click(activity, "复制")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())

        // Selects the QQ channel, which the backend log line checked below records.
        UiProbe.click(activity, "QQ")
        pick(activity, 3 * 1024)
        UiProbe.waitUntil(message = "picked") { "已选择截图 · 3 KB" in UiProbe.texts(activity) }
        UiProbe.click(activity, "提交审核")
        UiProbe.waitUntil(message = "pending") { "审核中" in UiProbe.texts(activity) }
        assertEquals("已提交，等待审核", ShadowToast.getTextOfLatestToast())
        val console = TestServer.backend.console
        // The console list is read while holding its monitor; the line records the channel and the
        // exact size, 3 × 1024 = 3072 bytes.
        assertTrue(synchronized(console) { console.any { it.startsWith("share screenshot from ${account.rec.username}: QQ, 3072 bytes") } })
    }

    @Test
    fun refusesAScreenshotOver5MB() {
        val activity = showShare()

        // One byte over 5 × 1024 × 1024 = 5242880, the smallest size the 5 MB limit refuses.
        pick(activity, 5 * 1024 * 1024 + 1)
        UiProbe.waitUntil(message = "refused") { ShadowToast.getTextOfLatestToast() == "截图不能超过 5MB" }
        assertTrue(UiProbe.texts(activity).none { it.startsWith("已选择截图") })

        UiProbe.click(activity, "提交审核")
        // As the pick was refused nothing is selected, so submitting only asks for a screenshot
        // and no review starts.
        assertEquals("请先选择截图", ShadowToast.getTextOfLatestToast())
        assertTrue("审核中" !in UiProbe.texts(activity))
    }
}

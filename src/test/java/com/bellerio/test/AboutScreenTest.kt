/*
 * Tests the About screen and AppUpdateDialog in Robolectric against the shared TestServer backend,
 * which is told which app version to announce through runCommand. The checks cover the "already
 * latest" toast, a download followed by the two-step install (first the permission settings page,
 * then the installer intent) and a failed download that shows the HTTP error with a retry option.
 * The announced version goes back to 45 after every test, since all test classes share the
 * backend.
 */
package com.bellerio.test

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import backend.TestServer
import com.bellerio.test.network.AppVersionDto
import com.bellerio.test.ui.components.AppUpdateDialog
import com.bellerio.test.ui.screens.AboutScreen
import com.bellerio.test.ui.theme.TestTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** About, the update check, the download and the install through ApkUpdater. */
@RunWith(AppTestRunner::class)
class AboutScreenTest {
    /**
     * This is the same instance for every test class, so any state a test sets here outlasts that
     * test.
     */
    private val backend = TestServer.backend

    /**
     * Resetting the backend to 45 after every test lets the other tests run in any order.
     */
    @After
    fun announceOwnVersion() {
        backend.runCommand("app-version 45")
    }

    /**
     * Robolectric builds the activity, the screen is set as its content, and the call waits for
     * idle so that the first frame is composed before any assertion.
     */
    private fun about(): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also {
            it.setContent { TestTheme { AboutScreen(onBack = {}) } }
            UiProbe.idle()
        }

    @Test
    fun checkUpdateWhenAlreadyLatest() {
        val activity = about()
        assertTrue("版本 1.0.45" in UiProbe.texts(activity))
        UiProbe.click(activity, "检查更新")
        // The check is asynchronous, so the test polls for the toast instead of asserting at once.
        UiProbe.waitUntil { ShadowToast.getTextOfLatestToast() == "已是最新版本" }
    }

    @Test
    fun downloadAnUpdateThenInstallAfterThePermissionStep() {
        // The newer version is announced before the screen is composed so that the check finds it.
        backend.runCommand("app-version 46")
        val activity = about()
        UiProbe.click(activity, "检查更新")
        UiProbe.waitUntil { "发现新版本 1.0.46" in UiProbe.texts(activity) }
        UiProbe.click(activity, "立即更新")
        UiProbe.waitUntil { "立即安装" in UiProbe.texts(activity) }
        // The file takes its name from the URL's last segment and is expected to hold exactly 256
        // KiB.
        assertEquals(256 * 1024L, File(activity.cacheDir, "update/app-46.apk").length())

        // 未授权时先去系统授权页
        UiProbe.click(activity, "立即安装")
        // Robolectric starts with the install permission not granted, so the first tap only shows
        // the toast and opens the settings page.
        assertEquals("请先允许安装未知来源应用，再点安装", ShadowToast.getTextOfLatestToast())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Granting the permission makes the second tap start the installer's ACTION_VIEW intent.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        UiProbe.click(activity, "立即安装")
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The content URI uses the packageName.fileprovider authority and the shared update/ path.
        assertEquals("content://com.bellerio.test.fileprovider/update/app-46.apk", install.data.toString())
        assertTrue("立即安装" !in UiProbe.texts(activity))
    }

    @Test
    fun aFailedDownloadShowsWhyAndOffersRetry() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The dialog is given a version directly, with a relative APK path, and no update check
        // runs.
        val info = AppVersionDto(versionCode = 99, versionName = "1.0.99", apkUrl = "downloads/app-99.apk")
        activity.setContent { TestTheme { AppUpdateDialog(info, onDismiss = {}) } }
        UiProbe.idle()
        UiProbe.click(activity, "立即更新")
        // The test expects the HTTP status message from DownloadException to reach the dialog.
        UiProbe.waitUntil { "下载失败（HTTP 404）" in UiProbe.texts(activity) }
        assertTrue("重试" in UiProbe.texts(activity))
    }
}

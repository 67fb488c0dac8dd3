/*
 * Checks AmbientSound's ambient-sound library: loading the track manifest, downloading a track
 * with sha256 checking, selecting a track and deleting its file. The first test goes through
 * AmbientSoundDialog in a Robolectric activity; the second calls download directly. AmbientSound
 * keeps its selection and its files between tests, so tearDown destroys any activity and selects
 * white noise again.
 */
package com.bellerio.test

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bellerio.test.ui.components.AmbientSoundDialog
import com.bellerio.test.ui.theme.TestTheme
import com.bellerio.test.utils.AmbientSound
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import java.io.IOException

/** The background-sound library: the stand-in's /audio/ manifest, downloads checked by sha256. */
@RunWith(AppTestRunner::class)
class AmbientSoundTest {
    /**
     * Nullable so tearDown can skip the lifecycle calls when a test built no activity.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
        AmbientSound.selectWhiteNoise()
    }

    @Test
    fun theSoundDialogDownloadsAndSelectsATrack() {
        // loadManifest suspends, so runBlocking is used to get the list before the screen is
        // built.
        val rain = runBlocking { AmbientSound.loadManifest() }.tracks.first { it.id == "rain" }
        // Deleting the file and selecting white noise first makes the dialog start from the
        // not-downloaded state, whatever an earlier run left behind.
        AmbientSound.deleteDownload(rain)
        AmbientSound.selectWhiteNoise()
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        activity.setContent { TestTheme { AmbientSoundDialog(true, true, "开始专注时自动播放", "", {}, {}) } }
        UiProbe.waitUntil(message = "manifest") { "细雨" in UiProbe.texts(activity) }
        assertTrue("46 KB · 点击下载" in UiProbe.texts(activity))

        UiProbe.click(activity, "细雨")
        // One click both downloads the track and selects it; the row then shows the track's length
        // instead of its size.
        UiProbe.waitUntil(message = "download") { "0:03 · 已下载" in UiProbe.texts(activity) }
        assertEquals("rain", AmbientSound.currentSourceId)
        assertTrue(AmbientSound.isDownloaded(rain))

        UiProbe.click(activity, "白噪音（内置）")
        assertEquals(AmbientSound.WHITE_NOISE_ID, AmbientSound.currentSourceId)
        // The rain track is selected again first, so the deletion below removes the track that is
        // in use.
        AmbientSound.select(rain)
        AmbientSound.deleteDownload(rain)
        // Deleting the selected track falls back to the white noise.
        assertFalse(AmbientSound.isDownloaded(rain))
        assertEquals(AmbientSound.WHITE_NOISE_ID, AmbientSound.currentSourceId)
    }

    @Test
    fun aDownloadWhoseSha256DoesNotMatchFailsAndKeepsNoFile() {
        val brook = runBlocking { AmbientSound.loadManifest() }.tracks.first { it.id == "brook" }
        // Keeps the real track's file but gives it a new id and an expected hash that the test
        // expects not to match, so the fetch succeeds and only the check fails.
        val wrong = brook.copy(id = "brook-wrong", sha256 = "0".repeat(64))
        // The failed check surfaces as an IOException from download, and the second assertion
        // shows no file is kept under the new id.
        val error = assertThrows(IOException::class.java) { runBlocking { AmbientSound.download(wrong) {} } }
        assertEquals("文件校验失败，请重新下载", error.message)
        assertFalse(AmbientSound.isDownloaded(wrong))
    }
}

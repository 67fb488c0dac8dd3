/*
 * Checks that the Robolectric application is the manifest's App class and that App's own startup
 * already set up the session store, the ambient sound source and the activation state. It also
 * checks that resource ids and one formatted string keep fixed values. Finally it checks that the
 * manifest registers the widget provider, boot receiver, timer service and FileProvider authority
 * that the code names.
 */
package com.bellerio.test

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.FileProvider
import com.bellerio.test.data.local.SessionStore
import com.bellerio.test.utils.ActivationStore
import com.bellerio.test.utils.AmbientSound
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The application starts from the manifest, and the manifest and resources hold what the code names. */
@RunWith(AppTestRunner::class)
class AppStartTest {
    /**
     * A getter rather than a stored value, so every access asks RuntimeEnvironment for the
     * application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun applicationFromManifestStartsItsStores() {
        assertTrue(app is App)
        assertNotNull(SessionStore.current)
        assertEquals(AmbientSound.WHITE_NOISE_ID, AmbientSound.currentSourceId)
        // Started by App itself: the widget's process never runs MainActivity.
        assertTrue(!ActivationStore.shouldShow(null))
    }

    @Test
    fun resourcesKeepTheIdsTheCodeWasBuiltWith() {
        // The ids are compared as literal numbers, so any change in the generated resource table
        // that shifts one of them fails this test.
        assertEquals(2131296313, R.string.app_name)
        assertEquals(2130968588, R.drawable.ic_stat_focus)
        assertEquals(2131034237, R.id.widget_root)
        assertEquals(2131165193, R.layout.widget_focus)
        assertEquals(2131361801, R.style.Theme_Test)
        assertEquals(2131492867, R.xml.focus_widget_info)
        // The format takes a string and then a number, in that order; the expected text shows both
        // substituted.
        assertEquals("剩余 12:00 · 目标 25 分钟", app.getString(R.string.focus_notification_text, "12:00", 25))
    }

    @Test
    fun manifestRegistersTheHostEntries() {
        val pm = app.packageManager
        // Limiting the intent to the app's own package keeps other packages' receivers out of the
        // result; GET_META_DATA also loads each receiver's metadata.
        val widgets = pm.queryBroadcastReceivers(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA)
        assertTrue(widgets.any { it.activityInfo.name == "com.bellerio.test.widget.FocusWidgetProvider" })
        val boot = pm.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName), 0)
        assertTrue(boot.any { it.activityInfo.name == "com.bellerio.test.reminder.ReminderReceiver" })
        assertNotNull(pm.getServiceInfo(ComponentName(app, "com.bellerio.test.service.FocusTimerService"), 0))
        // Posters are shared from cache/share through the FileProvider the manifest names.
        val poster = File(app.cacheDir, "share/poster.png").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1)) }
        // getUriForFile throws IllegalArgumentException when the file lies outside the paths
        // configured for that authority, so this call also checks the cache/share mapping.
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", poster)
        assertEquals("com.bellerio.test.fileprovider", uri.authority)
    }
}

/*
 * Asks for the notification permission through the given launcher when it is not already granted.
 */
package com.bellerio.test

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.core.content.ContextCompat

internal suspend fun requestNotificationPermission(
    activity: MainActivity,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
) {
    // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so earlier
    // versions skip the request.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) !=
        PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}

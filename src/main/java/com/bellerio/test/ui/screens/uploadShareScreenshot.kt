/*
 * Uploads the screenshot with the current MIME type and selected platform. On success it clears
 * the selected image and calls loadStatus to refresh the shown status. On failure it only shows a
 * toast and keeps the image so the user can retry.
 */
package com.bellerio.test.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.bellerio.test.R
import com.bellerio.test.data.repository.ShareRepository

internal suspend fun uploadShareScreenshot(
    repository: ShareRepository,
    bytes: ByteArray,
    context: Context,
    loadStatus: () -> Unit,
    imageBytes: MutableState<ByteArray?>,
    imageMime: MutableState<String>,
    imageName: MutableState<String?>,
    selectedPlatform: MutableState<String>,
    submitting: MutableState<Boolean>
) {
    try {
        repository.uploadScreenshot(bytes, imageMime.value, selectedPlatform.value)
        Toast.makeText(context, R.string.share_screenshot_submitted, Toast.LENGTH_LONG).show()
        // Only bytes and name are reset, and imageMime keeps its last value.
        imageBytes.value = null
        imageName.value = null
        loadStatus()
    } catch (_: Exception) {
        Toast.makeText(context, "提交失败，请稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after success, failure or cancellation, so submitting always ends false.
        submitting.value = false
    }
}

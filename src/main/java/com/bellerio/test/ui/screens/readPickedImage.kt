/*
 * Reads a picked image from its URI, then hands the result to applyPickedImage on the main
 * dispatcher, which validates it and updates state.
 */
package com.bellerio.test.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun readPickedImage(
    context: Context,
    uri: Uri,
    imageBytes: MutableState<ByteArray?>,
    imageMime: MutableState<String>,
    imageName: MutableState<String?>
) {
    // The read runs in the caller's context, and a thrown error or a null stream gives null bytes,
    // which applyPickedImage reports as a failed read.
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    // If the resolver reports no type, JPEG is assumed.
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    withContext(Dispatchers.Main) {
        applyPickedImage(bytes, context, mime, imageBytes, imageMime, imageName)
    }
}

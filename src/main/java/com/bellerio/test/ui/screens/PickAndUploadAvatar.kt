package com.bellerio.test.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.Toast
import com.bellerio.test.R
import com.bellerio.test.viewmodel.UserViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Longest side of an uploaded avatar, in pixels. */
private const val AVATAR_MAX_SIDE = 512

/**
 * Reads the image at [uri], scales it down to at most [AVATAR_MAX_SIDE] pixels a side and encodes
 * it as JPEG; null when it cannot be read or decoded.
 */
fun Context.compressAvatarImage(uri: Uri): ByteArray? = runCatching {
    val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val scale = minOf(1f, AVATAR_MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height))
    val scaled = if (scale < 1f) {
        Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
    } else bitmap
    ByteArrayOutputStream().use { out ->
        scaled.compress(Bitmap.CompressFormat.JPEG, 90, out)
        out.toByteArray()
    }
}.getOrNull()

internal suspend fun pickAndUploadAvatar(
    context: Context,
    viewModel: UserViewModel,
    uri: Uri
) {
    // Compression runs on the IO dispatcher so image decoding stays off the calling thread.
    val avatarBytes = withContext(Dispatchers.IO) {
        context.compressAvatarImage(uri)
    }
    if (avatarBytes != null) {
        // A failed upload shows no toast here; only success is reported.
        viewModel.uploadAvatar(avatarBytes) { success ->
            if (success) {
                Toast.makeText(context, R.string.profile_avatar_uploaded, Toast.LENGTH_SHORT).show()
            }
        }
    } else {
        Toast.makeText(context, R.string.profile_avatar_pick_failed, Toast.LENGTH_SHORT).show()
    }
}

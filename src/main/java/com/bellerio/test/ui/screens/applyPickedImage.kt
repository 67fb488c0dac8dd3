/*
 * Checks picked image bytes and stores them, their MIME type and a size label in Compose state
 * only when they are non-empty and at most 5 MB; otherwise it shows a toast and leaves state
 * unchanged.
 */
package com.bellerio.test.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun applyPickedImage(
    bytes: ByteArray?,
    context: Context,
    mime: String,
    imageBytes: MutableState<ByteArray?>,
    imageMime: MutableState<String>,
    imageName: MutableState<String?>
) {
    if (bytes == null || bytes.isEmpty()) {
        Toast.makeText(context, "读取图片失败，请换一张试试", Toast.LENGTH_SHORT).show()
        return
    }
    // The limit is 5,242,880 bytes, and a file of exactly that size passes.
    if (bytes.size > 5 * 1024 * 1024) {
        Toast.makeText(context, "截图不能超过 5MB", Toast.LENGTH_SHORT).show()
        return
    }
    imageBytes.value = bytes
    imageMime.value = mime
    // Integer division truncates, so 1,500 bytes shows as 1 KB.
    imageName.value = "已选择截图 · ${bytes.size / 1024} KB"
}

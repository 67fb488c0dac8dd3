/*
 * Uploads JPEG bytes as a multipart avatar file and replaces currentUser with the user the server
 * returns. It persists the session and reports true or false through onResult. isUploadingAvatar
 * covers the whole call and is reset in finally.
 */
package com.bellerio.test.viewmodel

import com.bellerio.test.utils.L
import com.bellerio.test.network.toUser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 上传头像 JPEG 字节流，并用返回的用户数据更新会话。
 */
internal suspend fun UserViewModel.uploadAvatarImage(
    jpegBytes: ByteArray,
    onResult: (Boolean) -> Unit,
) {
    isUploadingAvatar = true
    avatarMessage = null
    try {
        val requestFile = jpegBytes.toRequestBody("image/jpeg".toMediaType())
        val body = MultipartBody.Part.createFormData(
            name = "file",
            filename = "avatar_${System.currentTimeMillis()}.jpg",
            body = requestFile,
        )
        val response = apiService.uploadAvatar(body)
        currentUser = response.toUser()
        persistSession()
        L.d("Avatar uploaded: ${response.avatarUrl}")
        onResult(true)
    } catch (e: Exception) {
        L.e("Failed to upload avatar", e)
        // Any failure, including one in persistSession, reports false with this fallback message.
        avatarMessage = e.toFriendlyMessage("头像上传失败，请稍后重试")
        onResult(false)
    } finally {
        isUploadingAvatar = false
    }
}

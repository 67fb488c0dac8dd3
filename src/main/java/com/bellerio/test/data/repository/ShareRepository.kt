/*
 * Wraps the share service: it reads the service status and uploads a screenshot as a multipart
 * request that carries the image file part and a plain-text platform part. Nothing here catches
 * exceptions, so failures reach the caller.
 */
package com.bellerio.test.data.repository

import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.ShareApiService
import com.bellerio.test.network.ShareScreenshotDto
import com.bellerio.test.network.ShareStatusDto
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 分享坊仓库。
 */
class ShareRepository(
    private val apiService: ShareApiService = NetworkModule.shareApiService
) {

    suspend fun status(): ShareStatusDto = apiService.status()

    suspend fun uploadScreenshot(imageBytes: ByteArray, mimeType: String, platform: String): ShareScreenshotDto {
        // A blank mimeType falls back to image/jpeg; a non-blank but malformed value makes
        // toMediaType throw.
        val type = (if (mimeType.isBlank()) "image/jpeg" else mimeType).toMediaType()
        // The extension is picked from the raw mimeType by substring, e.g. image/png gives png,
        // and a blank or unmatched type gives jpg.
        val extension = when {
            mimeType.contains("png") -> "png"
            mimeType.contains("webp") -> "webp"
            else -> "jpg"
        }
        val body = imageBytes.toRequestBody(type)
        val filePart = MultipartBody.Part.createFormData(
            name = "file",
            filename = "share_${System.currentTimeMillis()}.$extension",
            body = body
        )
        val platformPart = platform.toRequestBody("text/plain".toMediaType())
        return apiService.uploadScreenshot(filePart, platformPart)
    }
}

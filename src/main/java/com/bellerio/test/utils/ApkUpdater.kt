/*
 * Performs in-app updates: it downloads an APK with OkHttp into cacheDir/update, reports throttled
 * progress on the main thread, and then gives the finished file to the system installer through a
 * FileProvider content URI. Callers are expected to download first, then check canInstall (opening
 * the permission page if needed), and only then call install. The data is written to a .part file
 * and renamed to the final name only after the length check, so the final name only receives a
 * download that passed it.
 */
package com.bellerio.test.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内更新：下载安装包到 cacheDir/update/，再通过 FileProvider 交给系统安装器。
 */
object ApkUpdater {

    /**
     * The standard APK MIME type, set on the intent so that a package installer handles it.
     */
    private const val APK_MIME = "application/vnd.android.package-archive"

    // 进度回调的最小间隔，避免每个数据块都刷新界面
    private const val PROGRESS_INTERVAL_MS = 300L

    /**
     * A single client, built on the first download and reused afterwards; the read timeout applies
     * to each read, not to the whole file.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** 是否已获得「安装未知应用」授权 */
    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** 打开本应用的「安装未知应用」授权页 */
    fun openInstallPermissionSettings(context: Context) {
        // The package: URI opens the permission page for this app only; NEW_TASK is needed because
        // the context may not be an Activity.
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            L.e("No install permission settings page", e)
        }
    }

    /** 调起系统安装器；没有能处理的页面时返回 false */
    fun install(context: Context, file: File): Boolean {
        // The authority must match a FileProvider declared as packageName.fileprovider, and the
        // file must lie under a path it shares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the content URI without any file
        // permission.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            L.e("No installer for $uri", e)
            false
        }
    }

    /**
     * 下载 [url] 到 cacheDir/update/，返回下载好的文件。
     * [onProgress] 在主线程回调（已下载字节、总字节（未知为 -1）、每秒字节）。
     * 取消协程会中止下载并删除半成品；失败时抛出带可读提示的异常。
     */
    suspend fun download(
        context: Context,
        url: String,
        onProgress: (downloaded: Long, total: Long, speed: Long) -> Unit,
    ): File {
        val dir = File(context.cacheDir, "update").apply { mkdirs() }
        // The query is dropped and the last path segment is kept only if it ends in .apk:
        // ".../app-46.apk?t=1" gives app-46.apk, while ".../latest" gives update.apk.
        val name = url.substringBefore('?').substringAfterLast('/').takeIf { it.endsWith(".apk") } ?: "update.apk"
        val target = File(dir, name)
        val part = File(dir, "$name.part")
        try {
            withContext(Dispatchers.IO) {
                // OkHttp's url() throws IllegalArgumentException for a malformed URL; that is
                // mapped to a readable DownloadException.
                val request = try {
                    Request.Builder().url(url).build()
                } catch (e: IllegalArgumentException) {
                    throw DownloadException("下载地址无效")
                }
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) throw DownloadException("下载失败（HTTP ${response.code}）")
                    val body = response.body ?: throw DownloadException("下载失败：服务器没有返回安装包")
                    // contentLength is -1 when the server sends no length.
                    val total = body.contentLength()
                    var downloaded = 0L
                    var windowStart = System.currentTimeMillis()
                    var windowBytes = 0L
                    var speed = 0L
                    body.byteStream().use { input ->
                        part.outputStream().use { output ->
                            val buffer = ByteArray(16 * 1024)
                            while (true) {
                                // Checking for cancellation before each read stops the loop within
                                // one 16 KiB chunk once the coroutine is cancelled.
                                ensureActive()
                                val n = input.read(buffer)
                                if (n < 0) break
                                output.write(buffer, 0, n)
                                downloaded += n
                                windowBytes += n
                                val now = System.currentTimeMillis()
                                // Speed is measured per window of at least 300 ms: 98304 bytes in
                                // 320 ms gives 98304 * 1000 / 320 = 307200 bytes per second; the
                                // window is never zero, so the division is sound.
                                if (now - windowStart >= PROGRESS_INTERVAL_MS) {
                                    speed = windowBytes * 1000 / (now - windowStart)
                                    windowStart = now
                                    windowBytes = 0L
                                    val d = downloaded
                                    val s = speed
                                    // The download loop waits while the callback runs on the main
                                    // thread.
                                    withContext(Dispatchers.Main) { onProgress(d, total, s) }
                                }
                            }
                        }
                    }
                    // With a known total, any shortfall fails; with an unknown total, only an
                    // empty body is caught.
                    if (downloaded == 0L || (total > 0 && downloaded != total)) {
                        throw DownloadException("下载不完整，请重试")
                    }
                    val d = downloaded
                    val s = speed
                    // The final report uses downloaded as the total when the total is unknown, so
                    // a progress bar can still reach 100%.
                    withContext(Dispatchers.Main) { onProgress(d, if (total > 0) total else d, s) }
                }
                // Any earlier file with the same name is removed before the rename.
                target.delete()
                if (!part.renameTo(target)) throw DownloadException("保存安装包失败")
            }
            return target
        } catch (e: CancellationException) {
            // The partial file is removed, and a new CancellationException is thrown so that the
            // coroutine still ends as cancelled, now with a readable message.
            part.delete()
            throw CancellationException("已取消下载")
        } catch (e: IOException) {
            // Every IOException, including DownloadException, deletes the .part file; a
            // DownloadException passes through unchanged, while other errors are wrapped with a
            // generic message and keep the original as cause.
            part.delete()
            L.e("Update download failed: $url", e)
            // 网络异常自带的英文信息换成统一的可读提示
            throw e as? DownloadException ?: DownloadException("下载失败，请检查网络后重试", e)
        }
    }

    /** 带可读提示的下载失败 */
    class DownloadException(message: String, cause: Throwable? = null) : IOException(message, cause)
}

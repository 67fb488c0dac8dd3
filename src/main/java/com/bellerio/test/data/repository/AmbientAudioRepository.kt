/*
 * Fetches a remote track manifest, caches it on disk and downloads tracks into the same directory
 * with SHA-256 verification. loadManifest writes each parsed manifest to manifest.json and falls
 * back to that file on any exception, dropping entries with a blank id or url on both paths. A
 * download streams into a ".part" file while hashing, then renames it to the name from fileFor.
 * localFile and delete use the same fileFor name, and localFileById matches its prefix. Relative
 * urls are joined to baseUrl by resolveUrl.
 */
package com.bellerio.test.data.repository

import com.google.gson.Gson
import com.bellerio.test.data.model.AmbientManifest
import com.bellerio.test.data.model.AmbientTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * 白噪音曲库仓库：清单拉取 + 离线下载缓存。
 *
 * - manifest.json 每次从远端拉，拉不到时退回上次缓存的清单；
 * - 下载写 .part 临时文件，校验 sha256 通过后改名，失败时删除临时文件。
 */
class AmbientAudioRepository(
    private val dir: File,
    private val baseUrl: String,
    private val client: OkHttpClient = defaultClient
) {
    private val gson = Gson()

    /** 拉取远端曲库清单；失败时读取本地缓存的上一份清单 */
    suspend fun loadManifest(): AmbientManifestResult = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder()
                .url(resolveUrl(MANIFEST_NAME))
                .header("Cache-Control", "no-cache")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("曲库清单加载失败：HTTP " + response.code)
                val json = response.body?.string() ?: throw IOException("曲库清单为空")
                val manifest = gson.fromJson(json, AmbientManifest::class.java)
                    ?: throw IOException("曲库清单格式错误")
                // The cache is written only after parsing succeeds, so a response Gson fails to
                // parse never replaces the previous manifest.
                dir.mkdirs()
                File(dir, MANIFEST_NAME).writeText(json)
                AmbientManifestResult(
                    tracks = manifest.tracks.filter { it.id.isNotBlank() && it.url.isNotBlank() },
                    fromCache = false
                )
            }
        } catch (e: Exception) {
            // Any failure ends here, including HTTP errors, an empty body and parse errors. With
            // no readable cache the result has no tracks and fromCache is false, and a null
            // message becomes "".
            val cached = readCachedManifest()
            AmbientManifestResult(
                tracks = cached?.tracks.orEmpty().filter { it.id.isNotBlank() && it.url.isNotBlank() },
                fromCache = cached != null,
                error = e.message ?: ""
            )
        }
    }

    /**
     * A missing file and an unparseable file both give null, so callers cannot tell them apart.
     */
    private fun readCachedManifest(): AmbientManifest? {
        val file = File(dir, MANIFEST_NAME)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(), AmbientManifest::class.java)
        } catch (_: Exception) {
            null
        }
    }

    /** 已下载到本地的文件；未下载返回 null */
    fun localFile(track: AmbientTrack): File? = fileFor(track).takeIf { it.exists() }

    /** 按 id 查找已下载文件（不校验条目是否还在最新清单里，旧文件也能返回） */
    fun localFileById(id: String): File? {
        // Sanitizing here matches the naming in fileFor, e.g. id "my rain" gives the prefix
        // "my_rain-".
        val prefix = "${sanitize(id)}-"
        return dir.listFiles()?.firstOrNull {
            // The rest of the name is "sha.ext" with no dash, so "rain-" does not match
            // "rain-heavy-…".
            it.isFile && it.name.startsWith(prefix) && '-' !in it.name.removePrefix(prefix) &&
                !it.name.endsWith(".part")
        }
    }

    /**
     * 下载到本地文件，边下边算 sha256。
     * [onProgress] 进度 0f..1f；
     * 校验失败抛 IOException，临时文件自动清理。
     */
    suspend fun download(
        track: AmbientTrack,
        onProgress: (Float) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        val target = fileFor(track)
        if (target.exists()) return@withContext target
        dir.mkdirs()
        val temp = File(dir, target.name + ".part")
        try {
            val request = Request.Builder().url(resolveUrl(track.url)).build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("下载失败：HTTP " + response.code)
                val body = response.body ?: throw IOException("下载失败：响应为空")
                // Falls back to the manifest's byte count when the server reports no length. If
                // neither is positive, the only progress call is the final onProgress(1f).
                val total = if (body.contentLength() > 0) body.contentLength() else track.bytes
                val digest = MessageDigest.getInstance("SHA-256")
                var downloaded = 0L
                body.byteStream().use { input ->
                    temp.outputStream().use { output ->
                        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 8)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            downloaded += read
                            // coerceIn caps the value when total understates the real size, e.g.
                            // 1200 bytes read of a declared 1000 reports 1f, not 1.2f.
                            if (total > 0) onProgress((downloaded.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                // Lowercase hex is compared ignoring case, and a blank expected sha256 skips
                // verification entirely.
                val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
                if (track.sha256.isNotBlank() && !actualSha.equals(track.sha256, ignoreCase = true)) {
                    throw IOException("文件校验失败，请重新下载")
                }
            }
            // File.renameTo may fail on some platforms when the destination exists, so any
            // existing target is removed first.
            if (target.exists()) target.delete()
            if (!temp.renameTo(target)) throw IOException("保存文件失败")
            onProgress(1f)
            target
        } catch (e: Exception) {
            // The partial file is removed on every failure, including a checksum mismatch, and the
            // original exception is rethrown.
            temp.delete()
            throw e
        }
    }

    fun delete(track: AmbientTrack) {
        fileFor(track).delete()
    }

    /** 文件名含 sha256 前 8 位，无 sha256 时用 "raw" */
    fun fileFor(track: AmbientTrack): File {
        // A sha256 starting "abcdef01" with url "rain.mp3" and id "my rain" gives
        // "my_rain-abcdef01.mp3". An unrecognized extension leaves the name ending in ".".
        val shaPrefix = track.sha256.take(8).ifBlank { "raw" }
        val ext = extension(track.url)
        return File(dir, "${sanitize(track.id)}-$shaPrefix.$ext")
    }

    /**
     * Trimming both sides joins a baseUrl ending in "/" and a url starting with "/" using exactly
     * one slash.
     */
    fun resolveUrl(url: String): String =
        if (url.startsWith("http://") || url.startsWith("https://")) url
        else "${baseUrl.trimEnd('/')}/${url.trimStart('/')}"

    private fun sanitize(id: String) = id.replace(Regex("[^A-Za-z0-9_.-]"), "_")

    private fun extension(url: String): String {
        // The query is stripped after the last dot, so "rain.MP3?v=2" yields "mp3".
        val raw = url.substringAfterLast('.', "").substringBefore('?').lowercase()
        return if (raw in AUDIO_EXTENSIONS) raw else ""
    }

    companion object {
        private const val MANIFEST_NAME = "manifest.json"
        private val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "ogg", "opus", "wav", "flac")
        /**
         * One client is shared by every instance that does not supply its own.
         */
        private val defaultClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}

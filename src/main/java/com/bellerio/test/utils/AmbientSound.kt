package com.bellerio.test.utils

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import androidx.compose.runtime.mutableStateOf
import com.bellerio.test.data.model.AmbientTrack
import com.bellerio.test.data.repository.AmbientAudioRepository
import com.bellerio.test.data.repository.AmbientManifestResult
import com.bellerio.test.network.NetworkModule
import java.io.File

/**
 * 专注背景音：内置白噪音（EnergySound 合成）或后端曲库里下载到本地的曲目。
 * 选中的音源持久化；曲库与下载走 [AmbientAudioRepository]，地址是后端的 /audio/。
 */
object AmbientSound {
    const val WHITE_NOISE_ID = "builtin:white_noise"
    private const val PREFS = "ambient_sound"
    private const val KEY_SOURCE = "source_id"

    private var appContext: Context? = null
    private var prefs: SharedPreferences? = null
    private var repository: AmbientAudioRepository? = null
    private var player: MediaPlayer? = null
    private var playing = false

    /** Compose state, so the sound dialog marks the selected row when it changes. */
    private val currentSourceIdState = mutableStateOf(WHITE_NOISE_ID)

    val currentSourceId: String
        get() = currentSourceIdState.value

    /** Only the first call sets up; later calls are ignored. */
    fun init(context: Context) {
        if (repository != null) return
        val app = context.applicationContext
        appContext = app
        val sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs = sp
        currentSourceIdState.value = sp.getString(KEY_SOURCE, WHITE_NOISE_ID) ?: WHITE_NOISE_ID
        repository = AmbientAudioRepository(
            File(app.filesDir, "ambient"),
            NetworkModule.BASE_URL.trimEnd('/') + "/audio/"
        )
    }

    private val repo: AmbientAudioRepository
        get() = repository ?: error("AmbientSound.init was not called")

    suspend fun loadManifest(): AmbientManifestResult = repo.loadManifest()

    suspend fun download(track: AmbientTrack, onProgress: (Float) -> Unit): File = repo.download(track, onProgress)

    fun isDownloaded(track: AmbientTrack): Boolean = repo.localFile(track) != null

    /** Deleting the selected track falls back to the white noise. */
    fun deleteDownload(track: AmbientTrack) {
        repo.delete(track)
        if (currentSourceId == track.id) selectWhiteNoise()
    }

    fun select(track: AmbientTrack) = setSource(track.id)

    fun selectWhiteNoise() = setSource(WHITE_NOISE_ID)

    private fun setSource(id: String) {
        currentSourceIdState.value = id
        prefs?.edit()?.putString(KEY_SOURCE, id)?.apply()
        // A sound that is playing switches to the new source at once.
        val context = appContext
        if (playing && context != null) play(context)
    }

    /**
     * Plays the selected source in a loop. A track that is not downloaded (or cannot be played)
     * falls back to the white noise.
     */
    fun play(context: Context) {
        stop()
        playing = true
        val file = currentSourceId.takeIf { it != WHITE_NOISE_ID }?.let { repository?.localFileById(it) }
        if (file != null) {
            val started = runCatching {
                MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    isLooping = true
                    prepare()
                    start()
                }
            }.onFailure { L.e("Ambient track failed to play", it) }.getOrNull()
            if (started != null) {
                player = started
                return
            }
        }
        EnergySound.ensureLoaded(context)
        EnergySound.playWhiteNoise()
    }

    fun stop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        playing = false
        EnergySound.stopWhiteNoise()
    }
}

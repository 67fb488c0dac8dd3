/*
 * Builds three short 16-bit mono WAV clips in code, caches them as files in the app cache
 * directory, and plays them through one shared SoundPool. ensureLoaded must run first: it creates
 * the pool, writes any missing file and queues asynchronous loads, and a completion listener sets
 * a ready flag for each sample. Every play method returns silently until the pool exists and that
 * sample's flag is set. The chime, ding and celebrate effects also require
 * SoundSettings.effectsEnabled; the looping noise does not, and it keeps its stream id so only one
 * loop runs at a time.
 */
package com.bellerio.test.utils

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.ranges.coerceAtMost

private const val SAMPLE_RATE = 44100

object EnergySound {
    private const val MAX_STREAMS = 8
    private const val VOLUME = 0.40f

    /**
     * Assigned only after all three loads are queued, so a non-null pool is also the marker that
     * ensureLoaded has already run.
     */
    private var soundPool: SoundPool? = null
    /**
     * Sample ids from load; 0 means not requested yet, and the play checks treat it as not ready.
     */
    private var chimeId = 0
    private var chimeLoaded = false
    private var celebrateId = 0
    private var celebrateLoaded = false
    private var whiteNoiseId = 0
    private var whiteNoiseLoaded = false
    /**
     * Stream id of the running noise loop, or 0 when none is playing.
     */
    private var whiteNoiseStream = 0

    fun ensureLoaded(context: Context) {
        if (soundPool != null) return
        val pool = SoundPool.Builder()
            .setMaxStreams(MAX_STREAMS)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .build()
        // Status 0 means the load succeeded; any other status leaves the matching flag false.
        pool.setOnLoadCompleteListener { _, sampleId, status ->
            when (sampleId) {
                chimeId -> chimeLoaded = status == 0
                celebrateId -> celebrateLoaded = status == 0
                whiteNoiseId -> whiteNoiseLoaded = status == 0
            }
            L.d("Energy sound loaded: id=$sampleId status=$status")
        }

        val chimeFile = File(context.cacheDir, "energy_chime.wav")
        // A file is written only when absent, so later launches load the cached WAV unchanged
        // instead of building it again.
        if (!chimeFile.exists()) {
            chimeFile.writeBytes(buildChimeWavBytes())
        }
        chimeId = pool.load(chimeFile.absolutePath, 1)

        val celebrateFile = File(context.cacheDir, "energy_celebrate.wav")
        if (!celebrateFile.exists()) {
            celebrateFile.writeBytes(buildCelebrateWavBytes())
        }
        celebrateId = pool.load(celebrateFile.absolutePath, 1)

        val whiteNoiseFile = File(context.cacheDir, "energy_white_noise.wav")
        if (!whiteNoiseFile.exists()) {
            whiteNoiseFile.writeBytes(buildWhiteNoiseWavBytes())
        }
        whiteNoiseId = pool.load(whiteNoiseFile.absolutePath, 1)

        soundPool = pool
    }

    fun playInject(index: Int) {
        if (!SoundSettings.effectsEnabled) return
        val pool = soundPool ?: return
        if (!chimeLoaded || chimeId == 0) return
        // Pitch rises 0.07 per index and is capped: index 0 gives 1.0, index 5 gives 1.35, and
        // index 13 gives 1.91, which is cut to 1.9.
        val rate = (index * 0.07f + 1.0f).coerceAtMost(1.9f)
        val streamId = pool.play(chimeId, VOLUME, VOLUME, 1, 0, rate)
        L.d("Energy sound: index=$index rate=$rate stream=$streamId")
    }

    fun isCelebrateReady(): Boolean = celebrateLoaded && celebrateId != 0

    fun playCelebrate() {
        if (!SoundSettings.effectsEnabled) return
        val pool = soundPool ?: return
        if (!celebrateLoaded || celebrateId == 0) return
        // Priority 2 is above the chime's 1, so when all 8 streams are busy the celebration wins.
        val streamId = pool.play(celebrateId, VOLUME, VOLUME, 2, 0, 1.0f)
        L.d("Energy sound: celebrate stream=$streamId")
    }

    fun playDing() {
        if (!SoundSettings.effectsEnabled) return
        val pool = soundPool ?: return
        if (!chimeLoaded || chimeId == 0) return
        // Reuses the chime sample at normal pitch with priority 3, the highest used here.
        val streamId = pool.play(chimeId, VOLUME, VOLUME, 3, 0, 1.0f)
        L.d("Energy sound: ding stream=$streamId")
    }

    fun isWhiteNoiseReady(): Boolean = whiteNoiseLoaded && whiteNoiseId != 0

    fun playWhiteNoise() {
        val pool = soundPool ?: return
        if (!whiteNoiseLoaded || whiteNoiseId == 0) return
        if (whiteNoiseStream != 0) return
        // Loop -1 repeats without end at the lowest priority 0, at fixed volume 0.5 rather than
        // VOLUME.
        whiteNoiseStream = pool.play(whiteNoiseId, 0.5f, 0.5f, 0, -1, 1.0f)
        L.d("Energy sound: white noise stream=$whiteNoiseStream")
    }

    fun stopWhiteNoise() {
        val pool = soundPool ?: return
        if (whiteNoiseStream != 0) {
            pool.stop(whiteNoiseStream)
            // Reset to 0 so a later playWhiteNoise can start a new loop.
            whiteNoiseStream = 0
            L.d("Energy sound: white noise stopped")
        }
    }
}

/** 短促的三泛音叮声（16 位单声道 PCM，约 0.22 秒）。 */
fun buildChimeWavBytes(): ByteArray {
    // 9702 samples at 44100 Hz is 0.22 s, with two bytes per sample.
    val sampleCount = 9702
    val buffer = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until sampleCount) {
        val t = i / SAMPLE_RATE.toDouble()
        // Linear ramp to full level over the first 4 ms, then exponential fall; at 0.22 s the
        // decay factor is e^-3.96, about 0.019.
        val attack = (t / 0.004).coerceAtMost(1.0)
        val decay = exp(-t * 18.0)
        // The weights sum to 0.95, and times 0.7 the peak stays at or below 0.665, so no clamp is
        // needed before scaling.
        val sample = (sin(5529.203070318036 * t) * 0.62 +
            sin(11114.954808400687 * t) * 0.24 +
            sin(t * 16694.42336117616) * 0.09) * attack * decay * 0.7
        buffer.putShort((sample * 32767.0).toInt().toShort())
    }
    return wrapWav(buffer, sampleCount * 2)
}

/** 四个音依次错开 0.14 秒的上行琶音。 */
fun buildCelebrateWavBytes(): ByteArray {
    // 31752 samples is 0.72 s, so the last note, starting at 0.42 s, is cut after 0.3 of its 0.5 s
    // window.
    val sampleCount = 31752
    val buffer = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
    val notes = doubleArrayOf(880.0, 1108.73, 1318.51, 1760.0)
    for (i in 0 until sampleCount) {
        val t = i / SAMPLE_RATE.toDouble()
        var mix = 0.0
        notes.forEachIndexed { n, freq ->
            val local = t - n * 0.14
            // Notes overlap; at t = 0.3 s notes 0, 1 and 2 sound at local times 0.3, 0.16 and
            // 0.02.
            if (local in 0.0..0.5) {
                val attack = (local / 0.006).coerceAtMost(1.0)
                val decay = exp(-local * 7.5)
                val omega = freq * 6.283185307179586
                mix += (sin(omega * local) * 0.6 + sin(omega * 2.0 * local) * 0.18) * attack * decay
            }
        }
        // The clamp matters because overlapping notes can add up: each peaks near 0.78, and
        // together they could exceed 1 after the 0.45 scale.
        buffer.putShort(((mix * 0.45).coerceIn(-1.0, 1.0) * 32767.0).toInt().toShort())
    }
    return wrapWav(buffer, sampleCount * 2)
}

/** 低通滤波后的白噪声（2 秒，首尾 20 毫秒淡入淡出，固定种子）。 */
fun buildWhiteNoiseWavBytes(): ByteArray {
    val sampleCount = 88200
    val buffer = ByteBuffer.allocate(sampleCount * 2).order(ByteOrder.LITTLE_ENDIAN)
    // A fixed seed makes every call produce the same bytes.
    val random = Random(7L)
    var level = 0.0
    for (i in 0 until sampleCount) {
        // One-pole low-pass: it keeps 86% of the previous level and adds 14% of a uniform value in
        // [-1, 1], so the level stays inside [-1, 1].
        level = level * 0.86 + (random.nextDouble() * 2.0 - 1.0) * 0.14
        // The fade reaches full level after 882 samples (20 ms) at each end; i = 441 gives 0.5,
        // and the final sample gives 0.
        val fade = (min(i, sampleCount - 1 - i) / 882.0).coerceAtMost(1.0)
        buffer.putShort((fade * level * 0.9 * 32767.0).toInt().toShort())
    }
    return wrapWav(buffer, sampleCount * 2)
}

/** 为 PCM 数据加上 44 字节 WAV 头（44.1kHz、单声道、16 位）。 */
private fun wrapWav(pcm: ByteBuffer, dataSize: Int): ByteArray {
    val buffer = ByteBuffer.allocate(dataSize + 44).order(ByteOrder.LITTLE_ENDIAN)
    buffer.put("RIFF".toByteArray(Charsets.UTF_8))
    // The RIFF size excludes the 8-byte RIFF tag and size field: 44 - 8 = 36 header bytes plus the
    // data.
    buffer.putInt(dataSize + 36)
    buffer.put("WAVE".toByteArray(Charsets.UTF_8))
    buffer.put("fmt ".toByteArray(Charsets.UTF_8))
    buffer.putInt(16)
    buffer.putShort(1.toShort())
    buffer.putShort(1.toShort())
    buffer.putInt(SAMPLE_RATE)
    // Byte rate is 44100 × 1 channel × 2 bytes = 88200, and the block align that follows is 2.
    buffer.putInt(88200)
    buffer.putShort(2.toShort())
    buffer.putShort(16.toShort())
    buffer.put("data".toByteArray(Charsets.UTF_8))
    buffer.putInt(dataSize)
    // Copies the whole backing array; callers size it to exactly dataSize.
    buffer.put(pcm.array())
    return buffer.array()
}

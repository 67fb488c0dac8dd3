/*
 * Renders a dialog that switches ambient sound on or off and picks its source: built-in white
 * noise, or tracks listed by AmbientSound.loadManifest. Remembered state (result, loading,
 * downloadingId, failedId, progress, version) drives the list. refresh and startDownload launch
 * coroutines that write back into that state. Whether a track is downloaded is read from
 * AmbientSound rather than held in state, so version is bumped after each download or delete to
 * make the rows check again. SourceRow draws each entry, and formatBytes and formatDuration build
 * subtitle parts that come out empty for non-positive input so they can be filtered away.
 */
package com.bellerio.test.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.bellerio.test.data.model.AmbientTrack
import com.bellerio.test.data.repository.AmbientManifestResult
import com.bellerio.test.utils.AmbientSound
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 背景音管理对话框：开关 + 音源选择（内置白噪音 + 服务器曲库）。
 *
 * - 列表来自 [AmbientSound.loadManifest]（失败时可能回落到缓存）；
 * - 内置白噪音为首个可选项；服务器曲目按需下载，可删除，失败可重试；
 * - 选择即切换音源，下载完成后自动选中。
 */
@Composable
fun AmbientSoundDialog(
    enabled: Boolean,
    canEnable: Boolean,
    helperText: String,
    disabledHint: String,
    onToggle: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    // This scope belongs to the dialog's composition, so loads and downloads launched here are
    // cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Null means no manifest has arrived yet, which is different from a manifest that arrived with
    // no tracks; the empty-state branches below depend on that difference.
    val result = remember { mutableStateOf<AmbientManifestResult?>(null) }
    // Starts as true so the spinner shows on the first frame, before LaunchedEffect has called
    // refresh.
    val loading = remember { mutableStateOf(true) }
    // 正在下载的曲目 id（传输中）、失败态曲目 id、下载进度 0..1
    val downloadingId = remember { mutableStateOf<String?>(null) }
    // Holds only one id, so at most one row shows the failed state; startDownload clears it
    // whenever any new download begins.
    val failedId = remember { mutableStateOf<String?>(null) }
    // Shared by the single download in flight and reset to 0 at each start, so a new download
    // never shows the previous one's percentage.
    val progress = remember { mutableStateOf(0f) }
    // 下载/删除后递增以重新评估"是否已下载"
    val version = remember { mutableIntStateOf(0) }

    // The old result is not cleared, so the list stays on screen while a reload runs; only the
    // spinner-less state and the disabled refresh button show that loading is in progress.
    fun refresh() {
        loading.value = true
        scope.launch {
            result.value = AmbientSound.loadManifest()
            loading.value = false
        }
    }

    fun startDownload(track: AmbientTrack) {
        // A tap on a second track while one is downloading is dropped, not queued.
        if (downloadingId.value != null) return // 串行下载：一次一首
        downloadingId.value = track.id
        failedId.value = null
        progress.value = 0f
        scope.launch {
            try {
                // The callback writes the download's progress fraction; the row subtitle
                // multiplies it by 100 for display.
                AmbientSound.download(track) { progress.value = it }
                // select runs only if download returned without throwing, so a partial file never
                // becomes the source; the version bump then makes every row read isDownloaded
                // again.
                AmbientSound.select(track) // 下载完成即切到该音源
                version.intValue++
            } catch (e: Exception) {
                // Any Exception from either download or select lands here and marks this track as
                // failed, even if the file itself finished.
                failedId.value = track.id
            } finally {
                // Runs on success and on failure alike, so the one-at-a-time guard is always
                // released.
                downloadingId.value = null
            }
        }
    }

    // Keyed on Unit, so the manifest loads once each time the dialog enters composition.
    LaunchedEffect(Unit) { refresh() }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
        ) {
            // The content grows up to 440dp and scrolls past that, so a long track list cannot
            // push the close button off screen.
            Column(
                modifier = Modifier
                    .heightIn(max = 440.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "背景音",
                        modifier = Modifier.weight(1f),
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // Disabled while loading so the button cannot start overlapping manifest
                    // loads.
                    IconButton(onClick = { refresh() }, enabled = !loading.value) {
                        Icon(
                            Icons.Filled.Refresh,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("开启背景音", fontSize = 15.sp, fontWeight = FontWeight.Medium)
                        Spacer(Modifier.height(2.dp))
                        Text(
                            helperText,
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    // The checked state and its changes belong to the caller; the dialog keeps no
                    // copy of enabled.
                    Switch(
                        checked = enabled,
                        onCheckedChange = onToggle,
                        enabled = canEnable,
                    )
                }
                // The hint explains a disabled switch and is shown only in that case.
                if (!canEnable) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        disabledHint,
                        fontSize = 12.sp,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                Spacer(Modifier.height(10.dp))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.height(10.dp))

                Text(
                    "音源",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(2.dp))
                Column {
                    // 内置白噪音：常驻，无需下载
                    SourceRow(
                        title = "白噪音（内置）",
                        subtitle = "离线可用 · 程序合成",
                        selected = AmbientSound.currentSourceId == AmbientSound.WHITE_NOISE_ID,
                        onClick = { AmbientSound.selectWhiteNoise() },
                    )
                    // Before the first result arrives this is an empty list, so only the
                    // white-noise row is drawn.
                    val tracks = result.value?.tracks.orEmpty()
                    tracks.forEach { track ->
                        // 以 version 为 key：下载/删除后重新评估下载状态
                        key(track.id, version.intValue) {
                            val downloaded = AmbientSound.isDownloaded(track)
                            val selected = AmbientSound.currentSourceId == track.id
                            // Both flags compare against a single id, so at most one row is
                            // downloading and at most one is failed.
                            val downloading = downloadingId.value == track.id
                            val failed = failedId.value == track.id
                            // Tapping a row picks its case in this order: downloading, then
                            // failed, then downloaded, then not downloaded. A tap on a downloading
                            // row is ignored, a downloaded row is selected, and any other row
                            // starts a download, which startDownload still refuses while another
                            // track is in flight.
                            SourceRow(
                                title = track.title.ifBlank { track.id },
                                subtitle = when {
                                    // toInt truncates, so a progress of 0.427 shows as 42%.
                                    downloading -> "下载中 ${(progress.value * 100).toInt()}%"
                                    failed -> "下载失败，点击重试"
                                    // A track with durationSec 0 yields an empty duration, which
                                    // the filter drops, leaving only the downloaded label; a bytes
                                    // value of 0 does the same for the size in the branch below.
                                    downloaded -> listOf(
                                        formatDuration(track.durationSec), "已下载",
                                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                                    else -> listOf(
                                        formatBytes(track.bytes), "点击下载",
                                    ).filter { it.isNotEmpty() }.joinToString(" · ")
                                },
                                selected = selected,
                                onClick = {
                                    if (downloading) return@SourceRow
                                    if (downloaded) AmbientSound.select(track)
                                    else startDownload(track)
                                },
                                trailing = {
                                    when {
                                        // The spinner is indeterminate, and the percentage appears
                                        // only in the subtitle.
                                        downloading -> CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp), strokeWidth = 2.dp,
                                        )
                                        // Only the file and the version counter change here; the
                                        // row's highlight still comes from
                                        // AmbientSound.currentSourceId.
                                        downloaded -> IconButton(
                                            onClick = {
                                                AmbientSound.deleteDownload(track)
                                                version.intValue++
                                            },
                                            modifier = Modifier.size(32.dp),
                                        ) {
                                            Icon(
                                                Icons.Filled.Delete,
                                                contentDescription = null,
                                                modifier = Modifier.size(18.dp),
                                                tint = MaterialTheme.colorScheme.primary,
                                            )
                                        }
                                        else -> IconButton(
                                            onClick = { startDownload(track) },
                                            modifier = Modifier.size(32.dp),
                                        ) {
                                            // A failed track shows a retry icon but runs the same
                                            // startDownload as a first attempt.
                                            Icon(
                                                if (failed) Icons.Filled.Refresh else Icons.Filled.Download,
                                                contentDescription = if (failed) "重新下载" else "下载",
                                                modifier = Modifier.size(18.dp),
                                                tint = MaterialTheme.colorScheme.primary,
                                            )
                                        }
                                    }
                                },
                            )
                        }
                    }

                    // 加载态（无缓存时）
                    if (loading.value && result.value == null) {
                        // Shown only while nothing has been received yet; during a later refresh
                        // the previous list stays and this spinner does not appear.
                        Row(
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "正在加载曲库…",
                                fontSize = 12.sp,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else if (result.value != null && tracks.isEmpty()) {
                        // Appears once some result exists with no tracks, including a result that
                        // carries an error and no tracks, in which case the error line below also
                        // shows.
                        Text(
                            "云端曲库暂无音频",
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 10.dp),
                            fontSize = 12.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }

                // 曲库加载失败提示（区分是否用了缓存）
                result.value?.let { r ->
                    val msg = when {
                        // An error with cached tracks gets the softer cache message, an error
                        // without cache shows the raw error text, and a result served from cache
                        // without an error shows nothing.
                        r.error != null && r.fromCache -> "网络不可用，显示上次缓存的曲目"
                        r.error != null -> "曲库连接失败：${r.error}"
                        else -> null
                    }
                    if (msg != null) {
                        Text(
                            msg,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Calls the same onDismiss as a tap outside the dialog.
                    TextButton(onClick = onDismiss) { Text("关闭") }
                }
            }
        }
    }
}

/**
 * Draws one source entry. The whole rounded row is the tap target, selection is marked by both the
 * icon and the title colour, and the optional trailing slot sits at the end; the end padding is
 * small because that slot holds its own 32dp buttons.
 */
@Composable
private fun SourceRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    trailing: @Composable (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(start = 8.dp, top = 7.dp, end = 2.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.MusicNote,
            contentDescription = if (selected) "当前音源" else null,
            modifier = Modifier.size(18.dp),
            tint = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                title,
                fontSize = 14.sp,
                color = if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurface,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(1.dp))
            Text(
                subtitle,
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        // When trailing is null nothing is drawn, so the white-noise row ends at its text column.
        trailing?.invoke()
    }
}

/**
 * Returns an empty string for 0 or negative sizes so callers can filter it out. Locale.US keeps
 * the decimal point a dot on any device.
 */
fun formatBytes(bytes: Long): String = when {
    bytes <= 0 -> ""
    // For example, 1572864 bytes gives 1.5 MB; values below 1 MiB use integer division, so 512000
    // gives 500 KB and 1000 gives 0 KB.
    bytes >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    else -> "${bytes / 1024} KB"
}

/**
 * Returns an empty string for 0 or negative values. Minutes are not rolled into hours, so 125
 * gives 2:05 and 3725 gives 62:05.
 */
fun formatDuration(seconds: Int): String =
    if (seconds <= 0) "" else "%d:%02d".format(seconds / 60, seconds % 60)

/*
 * Shows an update prompt for an AppVersionDto, downloads the package through ApkUpdater in a
 * coroutine, then offers to install it. Remembered state (busy flag, byte counters, finished file,
 * error text, running job) is written by the download callback and the coroutine, and each
 * recomposition reads it to choose buttons and body. Both the confirm button and the body branch
 * in the same order: downloading first, then a finished file, else the initial or failed state.
 * Closing is blocked while a download runs or when the update is forced.
 */
package com.bellerio.test.ui.components

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bellerio.test.R
import com.bellerio.test.network.AppVersionDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.utils.ApkUpdater
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 应用更新弹窗：下载安装包后引导用户安装。
 * 未授权「安装未知应用」时先引导到系统授权页。
 */
@Composable
fun AppUpdateDialog(info: AppVersionDto, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only an exact true forces the update; null or false both leave the dialog closable.
    val mandatory = info.forceUpdate == true

    val downloading = remember { mutableStateOf(false) }
    val downloadedBytes = remember { mutableLongStateOf(0L) }
    // -1 marks an unknown size; any value not above zero is treated as unknown by the progress
    // calculation.
    val totalBytes = remember { mutableLongStateOf(-1L) }
    val speedBytes = remember { mutableLongStateOf(0L) }
    val downloadedFile = remember { mutableStateOf<File?>(null) }
    val downloadError = remember { mutableStateOf<String?>(null) }
    val job = remember { mutableStateOf<Job?>(null) }

    // Multiplying before dividing keeps integer precision, e.g. 512 of 2048 bytes gives 51200 /
    // 2048 = 25; -1 selects the indeterminate bar and the size-only label.
    val progress =
        if (totalBytes.longValue > 0) {
            (downloadedBytes.longValue * 100 / totalBytes.longValue).toInt()
        } else {
            -1
        }

    // Handles back presses and outside taps; the visible close buttons follow the same rule
    // because they are only shown when not downloading and not mandatory.
    val dismissIfAllowed: () -> Unit = {
        if (!downloading.value && !mandatory) {
            onDismiss()
        }
    }

    AlertDialog(
        onDismissRequest = dismissIfAllowed,
        confirmButton = {
            when {
                // No confirm action while downloading; cancelling is offered in the dismiss slot
                // instead.
                downloading.value -> { }
                downloadedFile.value != null -> {
                    // The lambda reads downloadedFile at click time, so the file need not be a
                    // remember key.
                    val onInstall: () -> Unit = remember(context, onDismiss) {
                        {
                            val file = downloadedFile.value
                            if (file != null) {
                                // Without install permission the dialog stays open after opening
                                // the settings page, so the user can press install again on
                                // return.
                                if (!ApkUpdater.canInstall(context)) {
                                    Toast.makeText(
                                        context,
                                        R.string.install_permission_hint,
                                        Toast.LENGTH_LONG,
                                    ).show()
                                    ApkUpdater.openInstallPermissionSettings(context)
                                } else if (ApkUpdater.install(context, file)) {
                                    onDismiss()
                                } else {
                                    Toast.makeText(
                                        context,
                                        R.string.install_open_failed,
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                        }
                    }
                    TextButton(onClick = onInstall) {
                        Text("立即安装")
                    }
                }

                else -> {
                    // The state holders are remembered objects that stay the same across
                    // recompositions, so only info, context and scope are keys.
                    val onDownload: () -> Unit = remember(info, context, scope) {
                        {
                            val apkUrl = resolveApkUrl(info.apkUrl)
                            // A null, empty or blank URL gives no request and leaves every state
                            // value untouched.
                            if (apkUrl == null) {
                                Toast.makeText(context, R.string.download_link_missing, Toast.LENGTH_SHORT).show()
                            } else {
                                // Clearing everything before starting makes a retry after an error
                                // begin from zero counters and an unknown size, with no stale
                                // message.
                                downloadedFile.value = null
                                downloadError.value = null
                                downloadedBytes.longValue = 0L
                                totalBytes.longValue = -1L
                                speedBytes.longValue = 0L
                                downloading.value = true
                                // The job is kept so the cancel button can stop it and the finally
                                // block can tell whether it is still the current download.
                                job.value =
                                    scope.launch {
                                        try {
                                            // The file is set only when download returns normally;
                                            // an exception leaves it null, so the UI falls back to
                                            // the initial branch with the error text and the retry
                                            // label.
                                            downloadedFile.value =
                                                ApkUpdater.download(
                                                    context,
                                                    apkUrl,
                                                ) { downloaded, total, speed ->
                                                    downloadedBytes.longValue = downloaded
                                                    totalBytes.longValue = total
                                                    speedBytes.longValue = speed
                                                }
                                        } catch (e: Exception) {
                                            downloadError.value =
                                                e.message ?: context.getString(R.string.download_failed)
                                        } finally {
                                            // A download cancelled and then started again leaves
                                            // the flag to the new job.
                                            if (job.value == coroutineContext[Job]) downloading.value = false
                                        }
                                    }
                            }
                        }
                    }
                    // The label turns into the retry text once a previous attempt has left an
                    // error message.
                    TextButton(onClick = onDownload) {
                        Text(
                            stringResource(
                                if (downloadError.value != null) R.string.update_retry else R.string.update_now,
                            ),
                        )
                    }
                }
            }
        },
        dismissButton = {
            if (downloading.value) {
                // Cancelling resets the flag and counters at once instead of waiting for the
                // coroutine's finally block, so the UI leaves the download view immediately.
                TextButton(
                    onClick = {
                        job.value?.cancel()
                        downloading.value = false
                        totalBytes.longValue = -1L
                        speedBytes.longValue = 0L
                        downloadedBytes.longValue = 0L
                    },
                ) { Text(stringResource(R.string.update_cancel_download)) }
            } else if (mandatory) {
                // 强制更新时不提供关闭按钮
            } else if (downloadedFile.value != null) {
                // Reached only after a finished download in a non-forced update, letting the user
                // postpone installing.
                TextButton(onClick = onDismiss) {
                    Text("稍后安装")
                }
            } else {
                // Initial or failed state of a non-forced update.
                TextButton(onClick = onDismiss) {
                    Text(stringResource(R.string.update_later))
                }
            }
        },
        title = { Text(stringResource(R.string.update_found_title, info.versionName ?: "")) },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Same priority order as the confirm button, so the body text always matches the
                // action offered.
                when {
                    downloading.value -> {
                        // The bar's fraction runs from 0 to 1, e.g. 512 / 2048 = 0.25, and is only
                        // computed when the total is known, so there is no division by zero or a
                        // negative size.
                        if (progress >= 0) {
                            LinearProgressIndicator(
                                progress = { downloadedBytes.longValue.toFloat() / totalBytes.longValue },
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                        }
                        Spacer(Modifier.height(10.dp))
                        // With a known size, e.g. 25% at 1536 bytes per second, this reads "25% ·
                        // 1.5 KB/s"; otherwise it shows the bytes so far and the speed.
                        Text(
                            text = if (progress >= 0) {
                                "$progress% · ${formatApkBytes(speedBytes.longValue)}/s"
                            } else {
                                "已下载 ${formatApkBytes(downloadedBytes.longValue)} · ${formatApkBytes(speedBytes.longValue)}/s"
                            },
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(Modifier.height(4.dp))
                        // The total part falls back to a fixed word whenever the size is zero or
                        // unknown.
                        Text(
                            "${formatApkBytes(downloadedBytes.longValue)} / ${
                                if (totalBytes.longValue > 0) formatApkBytes(totalBytes.longValue) else "未知"
                            }",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                    downloadedFile.value != null -> {
                        Text("安装包已下载完成，点击「立即安装」完成更新。", fontSize = 13.sp, lineHeight = 20.sp)
                    }
                    else -> {
                        // A null reward counts as zero; the reward line appears only for a
                        // positive count.
                        if ((info.rewardCoins ?: 0) > 0) {
                            Text(
                                "${info.rewardCoins} 金币，安装新版本后自动到账",
                                color = MaterialTheme.colorScheme.tertiary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            Spacer(Modifier.height(6.dp))
                        }
                        // A null or whitespace-only changelog is replaced by the fallback resource
                        // string.
                        Text(
                            info.changelog?.takeIf { it.isNotBlank() } ?: stringResource(R.string.update_changelog_fallback),
                            fontSize = 13.sp,
                            lineHeight = 20.sp,
                        )
                        // The error appears only in the idle branch, i.e. after a failed attempt
                        // and before the next one starts.
                        downloadError.value?.let { error ->
                            Spacer(Modifier.height(8.dp))
                            Text(
                                error,
                                color = MaterialTheme.colorScheme.error,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
            }
        },
    )
}

/** 非 http(s) 开头的地址视为相对路径，拼接基础地址 */
private fun resolveApkUrl(raw: String?): String? {
    // Null, empty and whitespace-only input all give null, which the caller turns into a toast.
    if (raw.isNullOrBlank()) return null
    return if (raw.startsWith("http://") || raw.startsWith("https://")) raw
    else {
        // Trimming the slash on both sides joins them with exactly one, e.g. a base ending in
        // "/x/" plus "/y.apk" gives ".../x/y.apk".
        val base = NetworkModule.BASE_URL.trimEnd('/')
        base + "/" + raw.trimStart('/')
    }
}

/** 下载尺寸格式化 */
private fun formatApkBytes(bytes: Long): String = when {
    // Units step at 2^30, 2^20 and 1024 bytes, e.g. 1572864 bytes falls in the MB branch as
    // 1572864 / 1048576 = "1.5 MB"; values below 1024 print as a bare number with no unit.
    bytes >= 1L shl 30 -> "%.2f GB".format(bytes / 1024f / 1024f / 1024f)
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / 1024f / 1024f)
    bytes >= 1024 -> "%.1f KB".format(bytes / 1024f)
    else -> "$bytes"
}

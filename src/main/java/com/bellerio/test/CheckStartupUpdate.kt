/*
 * Fetches the latest version and sets startupUpdate only if it is newer than this build, popups
 * aren't turned off, and it is either forced or not yet prompted; each version it shows is
 * recorded as prompted.
 */
package com.bellerio.test

import androidx.compose.runtime.MutableState

import com.bellerio.test.data.local.UpdatePromptStore
import com.bellerio.test.network.AppVersionDto
import com.bellerio.test.network.NetworkModule

/** 检查更新：拉取最新版本，按条件决定是否弹窗 */
internal suspend fun checkStartupUpdate(
    activity: MainActivity,
    startupUpdate: MutableState<AppVersionDto?>,
) {
    // A failed request or a null result ends the check silently.
    val latest = runCatching { NetworkModule.versionApiService.getLatestVersion() }.getOrNull()
        ?: return
    val latestCode = latest.versionCode ?: 0

    if (latestCode <= BuildConfig.VERSION_CODE) return // 远程版本不高于本地版本

    // popupNotify 为 false ⇒ 不弹
    if (latest.popupNotify == false) return

    val store = UpdatePromptStore.get(activity)
    // forceUpdate ⇒ 忽略本地已提示门控，直接弹
    if (latest.forceUpdate == true) {
        // 强制更新同样记录已提示版本
        store.markPrompted(latestCode)
        startupUpdate.value = latest
        return
    }
    val prompted = store.readPromptedVersion()
    // E.g. prompted 12: latest 12 is skipped, latest 13 is shown.
    if (prompted >= latestCode) return

    // 记录已提示版本后弹窗
    store.markPrompted(latestCode)
    startupUpdate.value = latest
}

/*
 * Claims a reward for the running build version once the user is synced, then shows a toast and
 * refreshes the balance when coins arrive.
 */
package com.bellerio.test

import android.widget.Toast
import androidx.compose.runtime.MutableState

import com.bellerio.test.data.model.User
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.VersionRewardRequest

internal suspend fun claimVersionReward(
    user: User?,
    activity: MainActivity,
    versionRewardClaimed: MutableState<Boolean>,
) {
    if (user == null) return
    // 须后端同步完成后才领取奖励
    if (!activity.userViewModel.isUserSyncedFromServer) return
    if (versionRewardClaimed.value) return

    // Set before the request so repeated calls do not claim again; it stays true even if the
    // request fails.
    versionRewardClaimed.value = true
    val reward = runCatching {
        NetworkModule.versionApiService.claimReward(VersionRewardRequest(BuildConfig.VERSION_CODE))
    }.getOrNull()
    val coins = reward?.coins ?: 0
    if (coins > 0) {
        Toast.makeText(activity, "版本更新奖励 +$coins 金币已到账", Toast.LENGTH_LONG).show()
        // 领取成功后刷新用户余额
        activity.userViewModel.refreshCurrentUser()
    }
}

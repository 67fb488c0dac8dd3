/*
 * Runs a rewarded-ad flow for Compose. loadConfig fetches ad settings into observable state, and
 * watchAd checks them before showing an ad. The ad's reward callback passes a transaction id and a
 * signature to claim, which asks the server for coins. isBusy is set before the ad shows and is
 * cleared on an ad error or when the claim finishes, so only one ad-and-claim round runs at a
 * time.
 */
package com.bellerio.test.viewmodel

import android.app.Activity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.ad.RewardAdManager
import com.bellerio.test.network.AdApiService
import com.bellerio.test.network.AdConfigDto
import com.bellerio.test.network.AdRewardRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch

class AdViewModel(
    private val api: AdApiService = NetworkModule.adApiService
) : ViewModel() {
    var config by mutableStateOf<AdConfigDto?>(null)
        private set
    var isBusy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    fun loadConfig() {
        viewModelScope.launch {
            try {
                // A failed load is only logged, and the previous config stays in place.
                config = api.config()
            } catch (exception: Exception) {
                L.e("Load ad config failed", exception)
            }
        }
    }

    fun watchAd(activity: Activity, onCoinsChanged: () -> Unit) {
        if (isBusy) return
        val current = config
        // The checks run in this order against the cached config, and a null config counts as
        // disabled. Each failed check sets message and returns without showing an ad.
        if (current == null || !current.enabled) {
            message = "广告活动未开启"
            return
        }
        if (current.remainingToday <= 0) {
            message = "今日观看次数已用完，明天再来吧"
            return
        }
        if (current.cooldownRemaining > 0) {
            message = "观看太频繁，请 ${current.cooldownRemaining} 秒后再试"
            return
        }
        isBusy = true
        RewardAdManager.showRewardAd(
            activity,
            object : RewardAdManager.RewardCallback {
                override fun onReward(transId: String, sign: String) {
                    claim(transId, sign, onCoinsChanged)
                }

                override fun onError(errorMessage: String) {
                    isBusy = false
                    message = errorMessage
                }
            }
        )
    }

    fun clearMessage() {
        message = null
    }

    private fun claim(transId: String, sign: String, onCoinsChanged: () -> Unit) {
        viewModelScope.launch {
            try {
                val response = api.reward(
                    AdRewardRequest(
                        transId,
                        sign
                    )
                )
                message = "广告奖励 +${response.coins} 金币"
                onCoinsChanged()
                // Reloading picks up the server's new daily count and cooldown for the next
                // watchAd check.
                loadConfig()
            } catch (exception: Exception) {
                // The server's own error text is used first, with a generic retry message as the
                // fallback.
                message = readApiMessage(exception) ?: "领取失败，请稍后重试"
            } finally {
                isBusy = false
            }
        }
    }
}

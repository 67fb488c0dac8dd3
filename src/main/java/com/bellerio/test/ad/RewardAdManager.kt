package com.bellerio.test.ad

import android.app.Activity
import com.bellerio.test.utils.L

/**
 * 穿山甲激励视频广告管理器（存根）。
 */
object RewardAdManager {

    // 穿山甲凭证，留空时 isSdkReady() 返回 false
    const val APP_ID = ""
    const val SLOT_ID = ""

    /**
     * Both credentials must be non-blank; empty or whitespace-only values mean not ready.
     */
    fun isSdkReady(): Boolean = APP_ID.isNotBlank() && SLOT_ID.isNotBlank()

    interface RewardCallback {
        /** 广告播放完成时回调 transId 与 sign */
        fun onReward(transId: String, sign: String)
        /** 广告不可用时回调错误信息 */
        fun onError(message: String)
    }

    /**
     * 在调用 Activity 中展示穿山甲激励视频。
     *
     * 存根阶段（SDK 未接入或凭证未配置）直接回调 onError。
     */
    fun showRewardAd(activity: Activity, callback: RewardCallback) {
        // When not ready, the reason is logged and the caller is told through onError, never
        // onReward.
        if (!isSdkReady()) {
            L.i("Reward ad not ready: 穿山甲 SDK 未接入或凭证未配置")
            callback.onError("广告功能即将上线，敬请期待")
            return
        }
        callback.onError("广告功能即将上线，敬请期待")
    }
}

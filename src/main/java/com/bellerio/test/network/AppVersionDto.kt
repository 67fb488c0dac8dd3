package com.bellerio.test.network

/**
 * 后端返回的版本信息。
 * 字段全部 nullable。
 */
data class AppVersionDto(
    val versionCode: Int? = null,
    val versionName: String? = null,
    val apkUrl: String? = null,
    val changelog: String? = null,
    val forceUpdate: Boolean? = null,
    val popupNotify: Boolean? = null,
    val rewardCoins: Int? = null,
)

/*
 * Carries share-link and screenshot reward status; every field is nullable with a null default, so
 * callers must handle each being absent.
 */
package com.bellerio.test.network

data class ShareStatusDto(
    val code: String? = null,
    val link: String? = null,
    val shareRewardDays: Int? = null,
    val shareRewardCoins: Int? = null,
    val shareDownloadCount: Int? = null,
    val screenshotStatus: String? = null,
    val screenshotRewardDays: Int? = null,
    val screenshotRewardCoins: Int? = null,
    val screenshotSubmittedAt: String? = null
)

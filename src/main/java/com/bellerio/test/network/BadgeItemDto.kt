/*
 * Holds one badge's details, progress and rewards, as listed in BadgeOverviewDto.badges.
 */
package com.bellerio.test.network

/**
 * All properties default to null, so any subset can be given.
 */
data class BadgeItemDto(
  val code: String? = null,
  val category: String? = null,
  val name: String? = null,
  val description: String? = null,
  val threshold: Int? = null,
  val iconKey: String? = null,
  val unlocked: Boolean? = null,
  val unlockedAt: String? = null,
  val seen: Boolean? = null,
  val progress: Double? = null,
  val rewardVipDays: Int? = null,
  val rewardCoins: Int? = null,
)

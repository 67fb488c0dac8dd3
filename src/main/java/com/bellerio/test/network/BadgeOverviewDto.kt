package com.bellerio.test.network

// 勋章与等级信息数据类
data class BadgeOverviewDto(
  val level: Int? = null,
  val stats: BadgeStatsDto? = null,
  val summary: BadgeSummaryDto? = null,
  val badges: List<BadgeItemDto>? = null,
  val pending: List<String>? = null,
  val vipGrantedDays: Int? = null,
  val coinsGranted: Int? = null,
  val coins: Int? = null,
)

package com.bellerio.test.network

// 勋章标记已查看响应
data class BadgeSeenResponse(
  val success: Boolean? = null,
  val updated: Int? = null,
)

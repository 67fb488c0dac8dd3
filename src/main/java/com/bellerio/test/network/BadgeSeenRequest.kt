package com.bellerio.test.network

// 勋章标记已查看请求
data class BadgeSeenRequest(
  val codes: List<String>,
)

/*
 * Shares a weekly report poster, including a share link when one can be fetched.
 */
package com.bellerio.test.ui.screens

import android.content.Context
import android.widget.Toast

import com.bellerio.test.data.repository.ShareRepository
import com.bellerio.test.network.WeeklyReportDto

suspend fun shareWeeklyReportWithLink(context: Context, report: WeeklyReportDto, nickname: String?) {
    // 获取分享链接失败或为空白时退回空字符串
    val shareLink = runCatching { ShareRepository().status().link }.getOrNull()?.ifBlank { null }.orEmpty()
    try {
        // A null or blank nickname becomes the fixed default display name.
        shareWeeklyReportPoster(context, report, nickname?.ifBlank { "积分自习室用户" } ?: "积分自习室用户", shareLink)
    } catch (e: Exception) {
        // A poster failure shows a short toast instead of propagating.
        Toast.makeText(context, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show()
    }
}

/*
 * Declares two suspending Retrofit calls, one posting a feedback submission and one fetching the
 * list at /api/feedback/my, and maps each returned FeedbackDto to a FeedbackItem with nulls filled
 * by defaults.
 */
package com.bellerio.test.network

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface FeedbackApiService {
    @POST("/api/feedback")
    suspend fun submit(@Body request: FeedbackSubmitRequest): FeedbackDto

    @GET("/api/feedback/my")
    suspend fun getMyFeedback(): List<FeedbackDto>
}

fun FeedbackDto.toItem(): FeedbackItem {
    val id = this.id ?: 0L
    val content = this.content ?: ""
    val status = this.status ?: "PENDING"
    // A given statusText wins; otherwise a label comes from the raw status, so a null or unknown
    // status gets the else label.
    val statusText = this.statusText ?: when (this.status) {
        "ADOPTED" -> "已采纳"
        "APPROVED" -> "已通过"
        "REJECTED" -> "未通过"
        else -> "审核中"
    }
    val coins = this.rewardCoins ?: 0
    val note = this.adminNote?.takeIf { it.isNotBlank() }
    val time = formatFeedbackTime(this.createdAt)
    return FeedbackItem(id, content, status, statusText, coins, note, time)
}

// Turns an ISO timestamp into "yyyy-MM-dd HH:mm"; blank input shows a dash.
private fun formatFeedbackTime(raw: String?): String {
    if (raw.isNullOrBlank()) return "—"
    // A 19-character timestamp keeps its first 16 characters, dropping the seconds; shorter
    // strings stay whole.
    return raw.replace('T', ' ').let { s ->
        if (s.length >= 16) s.substring(0, 16) else s
    }
}

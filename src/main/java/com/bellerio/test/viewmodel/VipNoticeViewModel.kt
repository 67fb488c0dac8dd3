/*
 * Loads unread VIP notices from the backend into Compose state for the UI, and lets the user
 * dismiss them. loadNotices sets isLoading before it launches, so repeat calls during a fetch are
 * dropped. acknowledge empties the list first and then marks everything read on the backend in the
 * background. Failures are only logged, and the previous list stays in place.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.VipNoticeApiService
import com.bellerio.test.network.VipNoticeDto
import com.bellerio.test.utils.L

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * VIP 通知：从后端拉取未读记录，提供给界面展示。
 */
class VipNoticeViewModel(
    private val api: VipNoticeApiService = NetworkModule.vipNoticeApiService,
) : ViewModel() {

    /**
     * The setters are private, so only the methods below change these values, and each assignment
     * recomposes any UI that reads them.
     */
    var notices by mutableStateOf<List<VipNoticeDto>>(emptyList()); private set
    var isLoading by mutableStateOf(false); private set

    private var loadJob: Job? = null

    /** 拉一次未读通知；加载中时忽略重复调用。 */
    fun loadNotices() {
        if (isLoading) return
        isLoading = true
        loadJob = viewModelScope.launch {
            try {
                notices = api.myVipNotices()
            } catch (e: Exception) {
                L.e("Load vip notices failed", e)
            } finally {
                // This is reset in finally, so a failed request still lets the next loadNotices
                // call run.
                isLoading = false
            }
        }
    }

    /** 确认通知：列表清空 + 后端批量标记已读。 */
    fun acknowledge() {
        if (notices.isEmpty()) return
        // The list is cleared before the network call, so the UI updates at once even if marking
        // read later fails.
        notices = emptyList()
        viewModelScope.launch {
            try {
                api.markAllRead()
            } catch (e: Exception) {
                L.e("Mark vip notices read failed", e)
            }
        }
    }

    /**
     * 清空内存中的通知列表。
     * A load in flight is cancelled, so its list cannot come back.
     */
    fun clear() {
        loadJob?.cancel()
        notices = emptyList()
    }
}

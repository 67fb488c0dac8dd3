/*
 * Holds the user's points notices as Compose state and loads them through the API in
 * viewModelScope. loadNotices fills the list, acknowledge empties it locally before marking
 * everything read on the server, and clear empties it and cancels a running load; loadJob is the
 * state that clear and loadNotices share.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.PointsNoticeApiService
import com.bellerio.test.network.PointsNoticeDto
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 处理积分通知的加载与“已读清除”逻辑。
 *
 * 以可替换的 [PointsNoticeApiService] 构造。
 */
class PointsNoticeViewModel(
    private val api: PointsNoticeApiService = NetworkModule.pointsNoticeApiService,
) : ViewModel() {

    var notices by mutableStateOf<List<PointsNoticeDto>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    private var loadJob: Job? = null

    fun loadNotices() {
        // 幂等：已在加载中则忽略重复请求
        if (isLoading) return
        // Set before launching, so a second call that arrives before the coroutine runs is already
        // rejected by the check above.
        isLoading = true
        loadJob = viewModelScope.launch {
            try {
                notices = api.myNotices()
            } catch (e: Exception) {
                L.e("Load points notices failed", e)
            } finally {
                isLoading = false
            }
        }
    }

    /** 先乐观清空 UI，再调用接口标记为已读；接口失败仅记录日志，不回滚。 */
    fun acknowledge() {
        // An empty list has nothing to acknowledge, so no server call is made.
        if (notices.isEmpty()) return
        // 乐观清空：本地立即消失，无需等待网络
        notices = emptyList()
        viewModelScope.launch {
            try {
                api.markAllRead()
            } catch (e: Exception) {
                L.e("Mark points notices read failed", e)
            }
        }
    }

    /**
     * Clears only local state; unlike acknowledge, nothing is marked read on the server. A load in
     * flight is cancelled, so its list cannot come back.
     */
    fun clear() {
        // Cancelling still runs the load's finally block, so isLoading goes back to false and a
        // later loadNotices can start again.
        loadJob?.cancel()
        notices = emptyList()
    }
}

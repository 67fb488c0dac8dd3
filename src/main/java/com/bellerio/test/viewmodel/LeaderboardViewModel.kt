/*
 * Holds leaderboard screen state as Compose snapshot state and fetches one board at a time through
 * the injected service. Type changes, metric changes and refresh all go through reload, which
 * cancels the previous job, clears data and error, and stamps the request with a sequence number.
 * Only the coroutine whose number still matches may write data, loadError or isLoading. clear
 * bumps the number too, so results from any request started before it are dropped.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.network.LeaderboardApiService
import com.bellerio.test.network.LeaderboardDto
import com.bellerio.test.network.METRIC_SCORE
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.RANK_TYPE_YESTERDAY
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * 排行榜 ViewModel。
 */
class LeaderboardViewModel(
    private val apiService: LeaderboardApiService = NetworkModule.leaderboardApiService,
) : ViewModel() {

    /** 当前选中榜单类型。 */
    var boardType by mutableStateOf(RANK_TYPE_YESTERDAY)
        private set

    /** 当前选中榜单指标。 */
    var metric by mutableStateOf(METRIC_SCORE)
        private set

    /** 已加载的榜单数据。 */
    var data by mutableStateOf<LeaderboardDto?>(null)
        private set

    /** 是否正在加载排行榜。 */
    var isLoading by mutableStateOf(false)
        private set

    /** 最近一次排行榜加载错误。 */
    var loadError by mutableStateOf<String?>(null)
        private set

    /**
     * Last launched load; reload and clear cancel it before starting over or resetting.
     */
    private var loadJob: Job? = null

    /** 请求序号，用于丢弃已被新请求取代的结果。 */
    private var requestSeq = 0

    /** 切换榜单类型并重新加载。 */
    fun selectType(value: String) {
        // Picking the type that is already active does nothing, so no request is repeated.
        if (boardType == value) return
        boardType = value
        reload()
    }

    /** 切换榜单指标并重新加载。 */
    fun selectMetric(value: String) {
        if (metric == value) return
        metric = value
        reload()
    }

    /** 重新加载当前榜单。 */
    fun refresh() {
        reload()
    }

    /** 取消进行中的请求，按当前类型与指标重新加载。 */
    private fun reload() {
        // Example: request 1 is pending when the metric changes, so requestSeq becomes 2. If
        // request 1 still completes, it fails every seq check, and its result and finally block
        // are ignored.
        val seq = ++requestSeq
        loadJob?.cancel()

        // Old data is cleared at once, so entries from one selection are never shown under
        // another.
        data = null
        loadError = null
        isLoading = true

        loadJob = viewModelScope.launch {
            try {
                val response = apiService.leaderboard(boardType, metric)
                if (seq == requestSeq) {
                    data = response
                    L.d("Leaderboard loaded: ${response.board?.type}/${response.board?.metric}, ${response.entries.size} entries")
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not turned into a load error.
                throw e
            } catch (e: Exception) {
                if (seq == requestSeq) {
                    loadError = e.toFriendlyMessage()
                    L.e("Failed to load leaderboard", e)
                }
            } finally {
                // A superseded job must not reset the flag while the newer request is still
                // loading.
                if (seq == requestSeq) {
                    isLoading = false
                }
            }
        }
    }

    /** 取消请求并清空榜单状态。 */
    fun clear() {
        requestSeq++
        loadJob?.cancel()
        data = null
        loadError = null
        isLoading = false
    }

    /** 将加载异常转换为面向用户的提示文案。 */
    private fun Exception.toFriendlyMessage(): String = when (this) {
        is HttpException -> when (code()) {
            // Known HTTP statuses get fixed texts and other codes show the number. IO failures get
            // a network hint, and anything else shows its own message or a generic fallback.
            400 -> "榜单参数不合法，请升级客户端后重试"
            401 -> "登录已过期，请重新登录后查看排名"
            404 -> "排行榜接口不存在，请确认后端版本"
            else -> "排行榜加载失败（HTTP ${code()}）"
        }
        is IOException -> "网络连接失败，请确认后端服务可访问"
        else -> message ?: "排行榜加载失败，请稍后重试"
    }
}

/*
 * Loads the aggregated stats report and the realtime board through the API and exposes them as
 * Compose state, along with a loading flag and a readable error message. refresh fetches the
 * report first and the realtime periods after it. If the report call fails, the realtime call is
 * skipped and the previous list stays. If only the realtime call fails, the new report is kept and
 * no error is set. clear cancels a running load and resets the data and the error.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.StatsApiService
import com.bellerio.test.network.StatsReportDto
import com.bellerio.test.network.TodoStatsDto
import com.bellerio.test.utils.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException
import java.io.IOException

/**
 * 统计数据 ViewModel。
 *
 * 加载聚合日报/周报（[report]）与实时看板（[realtime]）。
 */
class StatsViewModel(
    private val apiService: StatsApiService = NetworkModule.statsApiService
) : ViewModel() {

    var report by mutableStateOf<StatsReportDto?>(null)
        private set

    var realtime by mutableStateOf<List<TodoStatsDto>>(emptyList())
        private set

    var isLoading by mutableStateOf(false)
        private set

    /** 加载失败的用户友好提示，null 表示无错误。 */
    var loadError by mutableStateOf<String?>(null)
        private set

    private var loadJob: Job? = null

    /** 拉取日报/周报与实时看板（幂等：加载中忽略重复调用）。 */
    fun refresh() {
        if (isLoading) return
        isLoading = true
        // Cleared at every new attempt, so a message left by the last failure is not shown while
        // this load runs.
        loadError = null
        loadJob = viewModelScope.launch {
            try {
                // 主接口：聚合日报/周报
                val dto = apiService.report()
                report = dto
                L.d("Stats report loaded: ${dto.groups.size} groups")
                // 实时看板是辅助区块：单独捕获异常，失败时保留原有数据，不影响已加载的 report
                realtime = try {
                    apiService.realtime().periods
                } catch (e: Exception) {
                    L.e("Failed to load realtime stats", e)
                    // Falls back to the current list, so the assignment keeps whatever periods
                    // were already shown.
                    realtime
                }
            } catch (e: CancellationException) {
                // Rethrown so a load cancelled by clear() is not reported as loadError.
                throw e
            } catch (e: Exception) {
                // When report() fails, report is never reassigned, so data from an earlier
                // successful load stays visible next to this message.
                loadError = e.toFriendlyMessage()
                L.e("Failed to load stats report", e)
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * 清空已加载的数据与错误提示。
     * A load in flight is cancelled, so its data cannot come back.
     */
    fun clear() {
        loadJob?.cancel()
        report = null
        realtime = emptyList()
        loadError = null
    }

    /** 把常见异常映射成用户可理解的提示（区分 404/401 与网络错误）。 */
    private fun Exception.toFriendlyMessage(): String = when (this) {
        is HttpException -> when (code()) {
            // Only 404 and 401 get their own wording; any other code, for example 500, gets the
            // generic text with 500 shown in parentheses.
            404 -> "统计接口不存在，请确认后端版本"
            401 -> "登录已过期，请重新登录后查看统计"
            else -> "统计加载失败（HTTP ${code()}）"
        }
        is IOException -> "网络连接失败，请确认后端服务可访问"
        else -> message ?: "统计加载失败，请稍后重试"
    }
}

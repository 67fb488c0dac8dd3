/*
 * Holds Compose-observable state for a streak screen and fills it from FocusApiService calls
 * launched in viewModelScope. Streak-changing actions share one runAction path guarded by isBusy,
 * which sets streak plus a user message on success or failure. The weekly report is shown on
 * demand or automatically on Sundays, deduplicated in memory and per user through
 * WeeklyReportSeenStore. Dismissing it records the week as seen, and clear() cancels tracked jobs
 * before wiping state.
 */
package com.bellerio.test.viewmodel

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bellerio.test.data.local.WeeklyReportSeenStore
import com.bellerio.test.network.FocusApiService
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.StreakDto
import com.bellerio.test.network.StreakProtectRequest
import com.bellerio.test.network.WeeklyReportDto
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L

import java.time.DayOfWeek
import java.time.LocalDate

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class StreakViewModel(
    private val api: FocusApiService = NetworkModule.focusApiService
) : ViewModel() {

    var streak by mutableStateOf<StreakDto?>(null)
        private set
    var report by mutableStateOf<WeeklyReportDto?>(null)
        private set
    var reportVisible by mutableStateOf(false)
        private set
    var isBusy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /** The streak load and the report fetch, which clear() cancels so they cannot refill it. */
    private var loadJob: Job? = null
    private var reportJob: Job? = null

    fun loadStreak() {
        // Skips while an action holds isBusy; the load itself never sets isBusy, so repeated calls
        // can overlap.
        if (isBusy) return
        loadJob = viewModelScope.launch {
            try {
                streak = api.streak()
            } catch (e: Exception) {
                L.e("Load streak failed", e)
            }
        }
    }

    fun protect(date: String) = runAction({ api.protect(StreakProtectRequest(date)) }, "补签成功，连续天数已更新")
    fun claimVipCard() = runAction({ api.claimVipCard() }, "会员补签卡 +1")
    fun buyCard() = runAction({ api.buyCard() }, "补签卡 +1")

    /**
     * isBusy is set before launching and reset in finally, so a failed call still unblocks later
     * actions; errors show the API message or a fallback text.
     */
    private fun runAction(block: suspend () -> StreakDto, success: String) {
        if (isBusy) return
        isBusy = true
        viewModelScope.launch {
            try {
                streak = block()
                message = success
            } catch (e: Exception) {
                message = e.readApiMessage() ?: "操作失败，请稍后重试"
            } finally {
                isBusy = false
            }
        }
    }

    // 手动查看战报，忽略已读标记
    fun showReport() {
        reportJob = viewModelScope.launch {
            try {
                report = api.weeklyReport()
                reportVisible = true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.readApiMessage() ?: "战报加载失败，请稍后重试"
            }
        }
    }

    // 周日首次打开时自动拉取并弹出（本地按周去重）
    private var autoCheckedWeek: String? = null

    fun maybeAutoShowWeeklyReport(userId: String, context: Context) {
        val today = LocalDate.now()
        if (today.dayOfWeek != DayOfWeek.SUNDAY) return
        // The week key is the ISO date of that week's Monday, which on a Sunday is six days
        // earlier.
        val week = today.with(DayOfWeek.MONDAY).toString()
        if (week == autoCheckedWeek) return
        // Set before launching, so further calls on the same day start no new check even if this
        // fetch fails.
        autoCheckedWeek = week
        reportJob = viewModelScope.launch {
            val store = WeeklyReportSeenStore.get(context)
            if (store.readSeenWeek(userId) == week) return@launch
            try {
                val dto = api.weeklyReport(week)
                // Empty reports are marked seen at once; reports with data are marked only when
                // dismissed.
                if (dto.hasData) {
                    report = dto
                    reportVisible = true
                } else {
                    store.markSeen(userId, week)
                }
            } catch (e: Exception) {
                L.e("Auto weekly report failed", e)
            }
        }
    }

    fun dismissReport(userId: String?, context: Context) {
        // Read before hiding; the week is stored only when both userId and weekStart are non-null.
        val week = report?.weekStart
        reportVisible = false
        if (userId != null && week != null) {
            viewModelScope.launch {
                WeeklyReportSeenStore.get(context).markSeen(userId, week)
            }
        }
    }

    fun clearMessage() { message = null }

    fun clear() {
        // Cancels first so running coroutines cannot write back after the reset; message and
        // isBusy keep their values.
        loadJob?.cancel()
        reportJob?.cancel()
        streak = null
        report = null
        reportVisible = false
    }
}

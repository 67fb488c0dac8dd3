/*
 * Holds Compose-observable boost state and fills it from the boost API in viewModelScope. refresh
 * loads the summary, activate uses a card and then calls refresh, and clear cancels the pending
 * load and resets every field. The state is public to read but written only here.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bellerio.test.network.BoostApiService
import com.bellerio.test.network.BoostCardDto
import com.bellerio.test.network.BoostSummaryDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class BoostViewModel(
    private val api: BoostApiService = NetworkModule.boostApiService
) : ViewModel() {

    var summary: BoostSummaryDto? by mutableStateOf(null)
        private set

    var isLoading: Boolean by mutableStateOf(false)
        private set

    var activatingId: Long? by mutableStateOf(null)
        private set

    var message: String? by mutableStateOf(null)
        private set

    /**
     * Kept so clear can cancel the most recent summary load.
     */
    private var loadJob: Job? = null

    fun refresh() {
        // A call made while a load runs is dropped, not queued.
        if (isLoading) return
        isLoading = true
        loadJob = viewModelScope.launch {
            try {
                summary = api.summary()
                L.d("Boost summary loaded: x${summary?.activeMultiplier}")
            } catch (e: Exception) {
                L.e("Failed to load boost summary", e)
            } finally {
                isLoading = false
            }
        }
    }

    /** 使用加成卡 */
    fun activate(card: BoostCardDto, onActivated: () -> Unit = {}) {
        // While one activation is pending, further activate calls are ignored.
        if (activatingId != null) return
        activatingId = card.id
        viewModelScope.launch {
            try {
                val activated = api.activate(card.id)
                message = "${activated.name} 已生效"
                // refresh only launches its own coroutine, so onActivated runs before the new
                // summary lands; if a load is already running, this refresh is skipped.
                refresh() // 刷新加成概况
                onActivated()
            } catch (e: Exception) {
                // The fixed text is used when readApiMessage returns null.
                message = e.readApiMessage() ?: "使用失败，请稍后重试"
            } finally {
                activatingId = null
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    fun clear() {
        // A load in flight is cancelled, so its summary cannot come back.
        loadJob?.cancel()
        summary = null
        isLoading = false
        activatingId = null
        message = null
    }
}

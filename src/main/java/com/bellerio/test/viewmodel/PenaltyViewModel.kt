/*
 * Keeps penalty-center state in Compose snapshot state: the user's penalty status plus loading,
 * submitting and appeal-result fields. loadStatus and submitAppeal each launch one coroutine and
 * ignore calls while their own flag is set. A successful appeal patches the loaded status locally
 * instead of fetching it again. clear and clearNotice reset this state for the screen.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.data.model.MyPenaltiesResponse
import com.bellerio.test.network.AppealRequest
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.PenaltyApiService
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * 处罚中心 ViewModel。
 */
class PenaltyViewModel(
    private val api: PenaltyApiService = NetworkModule.penaltyApiService,
) : ViewModel() {

    /** 当前用户处罚状态。 */
    var status by mutableStateOf<MyPenaltiesResponse?>(null)
        private set

    /** 处罚信息是否正在加载。 */
    var isLoading by mutableStateOf(false)
        private set

    /** 申诉提交是否进行中。 */
    var isSubmitting by mutableStateOf(false)
        private set

    /** 最近一次申诉成功提示。 */
    var submitNotice by mutableStateOf<String?>(null)
        private set

    /** 最近一次申诉提交错误。 */
    var submitError by mutableStateOf<String?>(null)
        private set

    /**
     * Only the status load is kept here so clear can cancel it; appeal submissions keep no job.
     */
    private var loadJob: Job? = null

    /** 加载当前用户处罚状态。 */
    fun loadStatus() {
        if (isLoading) return
        isLoading = true
        loadJob = viewModelScope.launch {
            try {
                status = api.myPenalties()
            } catch (e: Exception) {
                // A failed load is only logged: the earlier status stays and no error is exposed.
                L.e("Load my penalties failed", e)
            } finally {
                isLoading = false
            }
        }
    }

    /** 提交处罚申诉。 */
    fun submitAppeal(content: String) {
        val trimmed = content.trim()
        // Content that is blank after trimming, or a submit already running, makes the call do
        // nothing.
        if (trimmed.isEmpty() || isSubmitting) return
        isSubmitting = true
        viewModelScope.launch {
            try {
                api.submitAppeal(AppealRequest(trimmed))
                submitNotice = "申诉已提交，平台会尽快处理"
                // Marks a pending appeal locally; if no status was loaded yet, it stays null.
                status = status?.copy(hasPendingAppeal = true, latestAppealStatus = "PENDING")
            } catch (e: Exception) {
                L.e("Submit penalty appeal failed", e)
                // Uses the message read from the exception, or a fixed text when that read returns
                // null.
                submitError = e.readApiMessage() ?: "申诉提交失败，稍后再试"
            } finally {
                isSubmitting = false
            }
        }
    }

    /** 重置本地流程状态。 */
    fun clear() {
        // A load in flight is cancelled, so the previous user's status cannot come back; its
        // finally resets isLoading. The submitting flag is left untouched.
        loadJob?.cancel()
        status = null
        submitNotice = null
        submitError = null
    }

    /** 清除申诉提示。 */
    fun clearNotice() {
        // Clears the success and error texts together without touching status.
        submitNotice = null
        submitError = null
    }
}

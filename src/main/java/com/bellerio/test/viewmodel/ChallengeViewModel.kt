/*
 * Holds Compose-observable challenge state that only this view model writes, fetched from the
 * challenge API service. refresh loads the current board and the next period. For a non-blank user
 * it also loads that user's own entry. Every coroutine captures the user id it started for and
 * drops its results once loadedUserId has moved on. join signs up, applies the returned state,
 * runs the caller's callback and then calls refresh again. clear cancels the load and resets the
 * fields.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.bellerio.test.network.ChallengeApiService
import com.bellerio.test.network.ChallengeMeDto
import com.bellerio.test.network.ChallengePeriodDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ChallengeViewModel(
    private val api: ChallengeApiService = NetworkModule.challengeApiService
) : ViewModel() {
    var board by mutableStateOf<ChallengePeriodDto?>(null)
        private set
    var next by mutableStateOf<ChallengePeriodDto?>(null)
        private set
    var me by mutableStateOf<ChallengeMeDto?>(null)
        private set
    var signupOpen by mutableStateOf(false)
        private set
    var signupHint by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isJoining by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    /**
     * The user whose data the fields describe; each coroutine compares it with the id it captured
     * before writing anything.
     */
    private var loadedUserId: String? = null
    private var loadJob: Job? = null

    fun refresh(userId: String?) {
        // Switching users cancels the running load and wipes per-user fields, so the old user's
        // entry or errors never show for the new one.
        if (userId != loadedUserId) {
            loadedUserId = userId
            loadJob?.cancel()
            loadJob = null
            me = null
            message = null
            errorMessage = null
            isLoading = false
        }
        // A repeat call for the same user while a load runs is ignored.
        if (isLoading) return
        isLoading = true
        errorMessage = null
        loadJob = viewModelScope.launch {
            try {
                val nextBoard = api.board()
                // Checked after each suspending call: if refresh or clear changed the user
                // meanwhile, the rest of this load is dropped.
                if (loadedUserId != userId) return@launch
                board = nextBoard
                next = api.next()
                if (loadedUserId != userId) return@launch
                // With a null or blank user, signup state comes from the next period instead of
                // the user endpoint.
                if (!userId.isNullOrBlank()) {
                    val meResult = api.me()
                    if (loadedUserId != userId) return@launch
                    me = meResult.me
                    signupOpen = meResult.signupOpen
                    signupHint = meResult.signupHint
                } else {
                    signupOpen = next?.signupOpen ?: false
                    signupHint = next?.signupHint
                }
                L.d("Challenge board loaded: user=$userId")
            } catch (e: Exception) {
                // Failures of a superseded load, including its cancellation, are not shown.
                if (loadedUserId == userId) {
                    L.e("Failed to load challenge board", e)
                    errorMessage = e.readApiMessage() ?: "挑战赛加载失败，请稍后重试"
                }
            } finally {
                // A stale job must not reset the flag of the load that replaced it.
                if (loadedUserId == userId) isLoading = false
            }
        }
    }

    fun join(onUserUpdated: () -> Unit = {}) {
        // Blocks a second join until the first one finishes.
        if (isJoining) return
        isJoining = true
        val userId = loadedUserId
        viewModelScope.launch {
            try {
                val result = api.join()
                // A sign-out or user switch meanwhile drops the answer, as in refresh.
                if (loadedUserId != userId) return@launch
                me = result.me
                // A missing current or next period keeps the value already shown.
                result.current?.let { board = it }
                result.next?.let { next = it }
                signupOpen = result.signupOpen
                signupHint = result.signupHint
                val name = result.me?.next?.name ?: "下一期挑战赛"
                message = "报名成功，$name 加油！"
                onUserUpdated()
                // Reloads for the same user; it returns early if a load is still running.
                refresh(loadedUserId)
            } catch (e: Exception) {
                if (loadedUserId == userId) message = e.readApiMessage() ?: "报名失败，请稍后重试"
            } finally {
                isJoining = false
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    fun clear() {
        // Does not reset message, so a pending message stays until clearMessage.
        loadJob?.cancel()
        loadJob = null
        loadedUserId = null
        board = null
        next = null
        me = null
        signupOpen = false
        signupHint = null
        isLoading = false
        isJoining = false
        errorMessage = null
    }
}

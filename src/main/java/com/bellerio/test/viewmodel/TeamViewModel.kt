/*
 * Holds team screen state as Compose-observable properties and loads it through the repository in
 * viewModelScope coroutines. refresh fetches the user's team and then the leaderboard. create and
 * join go through submit, which stores the returned team and reloads the leaderboard; leave calls
 * refresh instead. isLoading and isSubmitting drop overlapping calls, and action failures stay in
 * actionError until clearError.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.data.repository.TeamRepository
import com.bellerio.test.network.MyTeamDto
import com.bellerio.test.network.TeamRankRowDto
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.launch

class TeamViewModel : ViewModel() {
    private val repository = TeamRepository()
    var myTeam by mutableStateOf<MyTeamDto?>(null)
        private set
    var leaderboard by mutableStateOf<List<TeamRankRowDto>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSubmitting by mutableStateOf(false)
        private set
    var actionError by mutableStateOf<String?>(null)
        private set

    fun refresh() {
        // The flag is set before launch, so a repeated call is dropped.
        if (isLoading) return
        isLoading = true
        viewModelScope.launch {
            try {
                // If this throws, the leaderboard keeps its old value, and the error is only
                // logged.
                myTeam = repository.my()
                leaderboard = repository.leaderboard()
            } catch (error: Exception) {
                L.e("Failed to load team", error)
            } finally {
                isLoading = false
            }
        }
    }

    fun create(name: String, onDone: () -> Unit = {}) {
        submit(onDone) { repository.create(name.trim()) }
    }

    fun join(inviteCode: String, onDone: () -> Unit = {}) {
        // Trimmed and upper-cased, so " ab12 " is sent as "AB12".
        submit(onDone) { repository.join(inviteCode.trim().uppercase()) }
    }

    fun leave(onDone: () -> Unit = {}) {
        if (isSubmitting) return
        isSubmitting = true
        viewModelScope.launch {
            try {
                repository.leave()
                onDone()
                // refresh returns at once if a load is already running, so the team may not be
                // reloaded here.
                refresh()
            } catch (error: Exception) {
                L.e("Failed to leave team", error)
                // Uses the API's message when one is read, else a fixed fallback text.
                actionError = error.readApiMessage() ?: "操作失败，请稍后重试"
            } finally {
                isSubmitting = false
            }
        }
    }

    private fun submit(onDone: () -> Unit, action: suspend () -> MyTeamDto?) {
        if (isSubmitting) return
        isSubmitting = true
        viewModelScope.launch {
            try {
                myTeam = action()
                onDone()
                // A failure here still sets actionError, even though the team change already
                // succeeded and onDone ran.
                leaderboard = repository.leaderboard()
            } catch (error: Exception) {
                L.e("Team submit failed", error)
                actionError = error.readApiMessage() ?: "操作失败，请稍后重试"
            } finally {
                isSubmitting = false
            }
        }
    }

    fun clearError() {
        actionError = null
    }
}

/*
 * Holds Compose-observable state for an activity list, a detail view and a join action, all fed by
 * the injected ActivityApiService. refresh loads the list for one user id and records that id so
 * results for an earlier user are dropped. openDetail and join each fetch one ActivityDto and
 * write it into both selected and the matching entry of activities. message holds join feedback
 * until clearMessage runs.
 */
package com.bellerio.test.viewmodel

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.bellerio.test.network.ActivityApiService
import com.bellerio.test.network.ActivityDto
import com.bellerio.test.network.NetworkModule
import com.bellerio.test.network.readApiMessage
import com.bellerio.test.utils.L
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ActivityViewModel(
    private val api: ActivityApiService = NetworkModule.activityApiService
) : ViewModel() {

    var activities by mutableStateOf<List<ActivityDto>>(emptyList())
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var selected by mutableStateOf<ActivityDto?>(null)
        private set
    var detailLoading by mutableStateOf(false)
        private set
    var detailError by mutableStateOf<String?>(null)
        private set
    var isJoining by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set

    private var loadJob: Job? = null
    /**
     * The user id whose list is loaded or loading; coroutines compare against it to ignore results
     * that arrive after a user switch.
     */
    private var loadedUserId: String? = null

    fun refresh(userId: String?) {
        if (userId.isNullOrBlank()) {
            activities = emptyList()
            errorMessage = null
            isLoading = false
            return
        }
        // A new user cancels the old job and resets state, so the isLoading check below always
        // passes; for the same user, a load in flight makes refresh return there.
        if (userId != loadedUserId) {
            loadedUserId = userId
            loadJob?.cancel()
            loadJob = null
            activities = emptyList()
            selected = null
            detailError = null
            errorMessage = null
            isLoading = false
        }
        if (isLoading) return
        isLoading = true
        errorMessage = null
        loadJob = viewModelScope.launch {
            try {
                val list = api.list()
                // Example: a load starts for "a", then refresh("b") runs, then the "a" call
                // returns; loadedUserId is now "b", so the list, error and loading flag are left
                // to the "b" job.
                if (loadedUserId == userId) {
                    activities = list
                    L.d("Activities loaded: user=$userId, count=${list.size}")
                }
            } catch (e: Exception) {
                if (loadedUserId == userId) {
                    L.e("Failed to load activities", e)
                    errorMessage = e.readApiMessage() ?: "活动加载失败，请稍后重试"
                }
            } finally {
                if (loadedUserId == userId) isLoading = false
            }
        }
    }

    fun openDetail(id: Long) {
        // The cached entry, or null if the id is not in the list, shows at once while the full
        // detail loads.
        selected = activities.firstOrNull { it.id == id }
        detailError = null
        detailLoading = true
        viewModelScope.launch {
            try {
                val dto = api.detail(id)
                // selected is replaced only if it still holds this id, but the list entry is
                // updated either way.
                if (selected?.id == id) selected = dto
                activities = activities.map { if (it.id == id) dto else it }
            } catch (e: Exception) {
                L.e("Failed to load activity detail", e)
                if (selected?.id == id) detailError = e.readApiMessage() ?: "活动详情加载失败"
            } finally {
                detailLoading = false
            }
        }
    }

    fun closeDetail() {
        selected = null
        detailError = null
        detailLoading = false
    }

    fun join(id: Long, onUserUpdated: () -> Unit = {}) {
        // The flag blocks a second join until the first call finishes; onUserUpdated runs only
        // after a successful join.
        if (isJoining) return
        isJoining = true
        viewModelScope.launch {
            try {
                val dto = api.join(id)
                selected = dto
                activities = activities.map { if (it.id == id) dto else it }
                message = "报名成功，加油！"
                onUserUpdated()
            } catch (e: Exception) {
                message = e.readApiMessage() ?: "报名失败，请稍后重试"
            } finally {
                isJoining = false
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    /**
     * Resets the per-user state much as a user switch in refresh does, but leaves isJoining and
     * message as they are.
     */
    fun clear() {
        loadJob?.cancel()
        loadJob = null
        loadedUserId = null
        activities = emptyList()
        selected = null
        errorMessage = null
        detailError = null
        isLoading = false
        detailLoading = false
    }
}

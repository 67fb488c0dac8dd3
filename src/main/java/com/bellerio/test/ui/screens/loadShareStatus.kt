/*
 * Fetches share status into Compose state while updating loading and failure flags.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import com.bellerio.test.data.repository.ShareRepository
import com.bellerio.test.network.ShareStatusDto

internal suspend fun loadShareStatus(
    repository: ShareRepository,
    status: MutableState<ShareStatusDto?>,
    loading: MutableState<Boolean>,
    loadFailed: MutableState<Boolean>
) {
    // The loading flag is raised only when nothing is loaded yet, so a refresh keeps showing the
    // old status.
    loading.value = status.value == null
    loadFailed.value = false
    try {
        status.value = repository.status()
    } catch (_: Exception) {
        loadFailed.value = true
        // keep the previously loaded status unchanged
    } finally {
        // Runs after both success and failure, so loading is always cleared.
        loading.value = false
    }
}

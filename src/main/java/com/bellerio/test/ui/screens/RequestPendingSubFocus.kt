/*
 * Matches focus requesters one to one with sub-task inputs, then focuses the pending input index
 * after one frame, if that index is valid, and clears it.
 */
package com.bellerio.test.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun requestPendingSubFocus(
    subFocusRequesters: androidx.compose.runtime.snapshots.SnapshotStateList<FocusRequester>,
    subTodoInputs: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    pendingFocusIndex: MutableState<Int?>
) {
    // keep focus requester count in sync with input count
    while (subFocusRequesters.size < subTodoInputs.size) {
        // Example: three inputs and one requester add two requesters, while surplus requesters are
        // removed from the end.
        subFocusRequesters.add(FocusRequester())
    }
    while (subFocusRequesters.size > subTodoInputs.size) {
        subFocusRequesters.removeAt(subFocusRequesters.lastIndex)
    }

    val index = pendingFocusIndex.value ?: return
    if (index < 0 || index >= subTodoInputs.size) {
        pendingFocusIndex.value = null
        return
    }

    // Waiting one frame lets newly composed fields attach their requesters before focus is
    // requested.
    withFrameNanos { }
    runCatching {
        subFocusRequesters.getOrNull(index)?.requestFocus()
    }
    pendingFocusIndex.value = null
}

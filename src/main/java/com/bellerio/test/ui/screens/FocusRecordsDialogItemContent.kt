/*
 * Draws the list row at the given index by passing that StudyTimelineDto to FocusRecordItem. The
 * index must be within the bounds of items.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bellerio.test.network.StudyTimelineDto

internal class FocusRecordsDialogItemContent(
    private val items: List<StudyTimelineDto>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        FocusRecordItem(items[index])
    }
}

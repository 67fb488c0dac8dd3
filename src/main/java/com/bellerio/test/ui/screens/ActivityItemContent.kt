/*
 * Draws the activity at a lazy-list index as an ActivityCard; clicking it passes that activity's
 * id to the view model's openDetail.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bellerio.test.network.ActivityDto
import com.bellerio.test.viewmodel.ActivityViewModel

internal class ActivityItemContent(
    private val items: List<ActivityDto>,
    private val viewModel: ActivityViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items.
        val activity = items[index]
        ActivityCard(activity = activity, onClick = { viewModel.openDetail(activity.id) })
    }
}

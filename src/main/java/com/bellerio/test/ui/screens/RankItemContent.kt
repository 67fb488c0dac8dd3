/*
 * Draws the leaderboard entry at a lazy-list index as a RankRow, marking it as the current user's
 * when the ids match.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.bellerio.test.network.LeaderboardEntryDto

internal class RankItemContent(
    private val items: List<LeaderboardEntryDto>,
    private val metric: String,
    private val currentUserId: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        RankRow(
            entry = entry,
            metric = metric,
            isMe = entry.userId?.toString() == currentUserId,
        )
    }
}

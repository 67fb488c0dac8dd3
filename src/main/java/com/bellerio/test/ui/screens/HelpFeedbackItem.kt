package com.bellerio.test.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.bellerio.test.network.FeedbackItem

// Item content for the feedback list: one FeedbackCard per entry.
fun helpFeedbackItem(
    items: List<FeedbackItem>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    FeedbackCard(items[index])
}

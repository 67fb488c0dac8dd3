/*
 * Animates the pager to the given page index and suspends until the scroll finishes.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToBadgePage(
    pagerState: PagerState,
    index: Int,
) {
    pagerState.animateScrollToPage(index)
}

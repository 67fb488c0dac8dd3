/*
 * Suspends the calling coroutine while the pager animates its scroll to the given page.
 */
package com.bellerio.test.ui.screens

import androidx.compose.foundation.pager.PagerState

// 滚动到指定页
internal suspend fun scrollToAnalysisPage(pagerState: PagerState, page: Int) {
    pagerState.animateScrollToPage(page)
}

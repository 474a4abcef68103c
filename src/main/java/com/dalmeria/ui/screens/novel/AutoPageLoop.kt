package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.delay

/**
 * Auto-scrolls the pager forward while [autoPage] is on, moving on to the next chapter
 * when the current chapter's pages are exhausted.
 */
internal suspend fun autoPageLoop(
    autoPage: Boolean,
    autoPageInterval: Int,
    pagerState: PagerState,
    onNextChapter: () -> Unit
) {
    if (!autoPage) return
    // Converting to Long before multiplying avoids Int overflow; an interval of 5 waits 5000 ms
    // before the first step.
    delay(autoPageInterval.toLong() * 1000)
    while (true) {
        if (pagerState.currentPage < pagerState.pageCount - 1) {
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        } else {
            // On the last page this fires once per interval until the pager state changes.
            onNextChapter()
        }
        delay(autoPageInterval.toLong() * 1000)
    }
}

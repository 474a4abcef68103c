package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to the page following the current one.
 */
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    // Reads currentPage at call time, so page 4 targets page 5.
    pagerState.animateScrollToPage(pagerState.currentPage + 1)
}

package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.pager.PagerState

/**
 * Animates the pager to the page before the current one.
 */
internal suspend fun scrollToPreviousPage(pagerState: PagerState) {
    // Reads currentPage at call time, so page 4 targets page 3.
    pagerState.animateScrollToPage(pagerState.currentPage - 1)
}

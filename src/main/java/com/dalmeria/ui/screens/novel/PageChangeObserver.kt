package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first

/**
 * Observes the pager's current page and notifies the caller when it settles.
 *
 * Waits 300 ms at each candidate page, then until the pager stops scrolling.
 */
internal suspend fun observePageChanges(
    pagerState: PagerState,
    onPageChanged: (Int) -> Unit
) {
    // collectLatest cancels the pending wait whenever the page changes again, so only a page held
    // for 300 ms is reported.
    snapshotFlow { pagerState.currentPage }
        .collectLatest { page ->
            delay(300L)
            // A page still scrolling after the wait is reported once the pager settles on it.
            snapshotFlow { pagerState.isScrollInProgress }.first { !it }
            onPageChanged(page)
        }
}

package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshotFlow

/**
 * Observes pager page index changes and updates the page indicator text.
 */
internal suspend fun observePageText(
    pagerState: PagerState,
    onPageTextChanged: (String) -> Unit,
    pageCount: Int
) {
    // Index is zero-based, so page 0 of 12 shows "1/12".
    snapshotFlow { pagerState.currentPage }
        .collect { page ->
            onPageTextChanged("${page + 1}/$pageCount")
        }
}

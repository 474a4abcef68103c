/*
 * Pages forward by 90% of the scroll range, or calls onNextChapter instead when already at the
 * bottom.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.ScrollState

internal suspend fun scrollNovelForward(scrollState: ScrollState, onNextChapter: () -> Unit) {
    val max = scrollState.maxValue
    // Being within 8 px counts as the bottom, so with max 0 this always holds.
    if (scrollState.value >= max - 8) {
        onNextChapter()
        return
    }
    scrollState.animateScrollTo((scrollState.value + max * 0.9f).toInt().coerceAtMost(max))
}

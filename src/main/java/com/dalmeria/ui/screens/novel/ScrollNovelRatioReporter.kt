/*
 * After a 400 ms wait, reports the given scroll position as a fraction of the current range. For
 * example, 250 of 1000 gives 0.25.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.delay

internal suspend fun scrollNovelRatioReporter(
    scrollValue: Int,
    scrollState: ScrollState,
    onScrollRatio: (Float) -> Unit,
) {
    delay(400)
    val max = scrollState.maxValue
    // A zero range is skipped so the division never divides by zero.
    if (max > 0) onScrollRatio(scrollValue.toFloat() / max)
}

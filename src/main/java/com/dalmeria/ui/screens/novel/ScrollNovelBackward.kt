/*
 * Animates back by 90% of the scroll range, clamped at 0. For example, value 300 with max 1000
 * gives 0.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.ScrollState

internal suspend fun scrollNovelBackward(scrollState: ScrollState) {
    val max = scrollState.maxValue
    scrollState.animateScrollTo((scrollState.value - max * 0.9f).toInt().coerceAtLeast(0))
}

package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.ScrollState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrollNovelDirectionCollector(
    private val scrollState: ScrollState,
    private val onNextChapter: () -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(dir: Int) {
        val max = scrollState.maxValue
        // With no scrollable range (max 0) only a forward step acts: it advances the chapter below.
        if (max <= 0 && dir <= 0) return
        if (dir > 0) {
            // Already at (or within a few pixels of) the bottom: advance to the next chapter.
            if (scrollState.value >= max - 8) {
                onNextChapter()
            } else {
                // Moves 90% of the range, capped at max; value 100, max 1000 goes to 1000.
                scrollState.animateScrollTo(
                    (scrollState.value + max * 0.9f).toInt().coerceAtMost(max),
                )
            }
        } else {
            scrollState.animateScrollTo((scrollState.value - max * 0.9f).toInt().coerceAtLeast(0))
        }
    }
}

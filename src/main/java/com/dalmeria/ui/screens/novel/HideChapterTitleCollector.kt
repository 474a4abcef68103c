/*
 * Forwards each Boolean from a source flow into a shared state flow.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

internal class HideChapterTitleCollector(
    private val flow: Flow<Boolean>,
    private val state: MutableStateFlow<Boolean>
) {
    internal suspend fun collect() {
        // Returns only once the source flow completes.
        flow.collectLatest { state.value = it }
    }
}

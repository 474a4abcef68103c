/*
 * Mirrors the page mode preference flow into a mutable state flow.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** 收集翻页模式偏好 */
internal suspend fun collectPageMode(
    flow: Flow<Int>,
    state: MutableStateFlow<Int>,
) {
    // Each newer mode replaces the stored one.
    flow.collectLatest { mode ->
        state.value = mode
    }
}

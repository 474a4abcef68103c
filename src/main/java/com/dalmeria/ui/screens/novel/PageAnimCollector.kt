/*
 * Mirrors the page animation preference flow into a mutable state flow.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** 收集翻页动画偏好 */
internal suspend fun collectPageAnim(
    flow: Flow<Int>,
    state: MutableStateFlow<Int>,
) {
    // Suspends until the source flow completes.
    flow.collectLatest { anim ->
        state.value = anim
    }
}

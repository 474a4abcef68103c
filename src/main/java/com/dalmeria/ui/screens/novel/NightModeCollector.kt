/*
 * Mirrors a night-mode Boolean flow into a mutable state flow until the calling coroutine ends.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** collectLatest 收集夜间模式，写入 MutableStateFlow */
internal suspend fun collectNightMode(
    flow: Flow<Boolean>,
    nightModeState: MutableStateFlow<Boolean>,
) {
    // Equal values don't re-notify state collectors.
    flow.collectLatest { enabled ->
        nightModeState.value = enabled
    }
}

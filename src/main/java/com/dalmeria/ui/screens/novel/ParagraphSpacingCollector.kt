/*
 * Mirrors the paragraph spacing preference flow into a mutable state flow.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/** 收集段落间距偏好 */
internal suspend fun collectParagraphSpacing(
    flow: Flow<Float>,
    state: MutableStateFlow<Float>,
) {
    // Cancelling the caller's coroutine stops the mirroring.
    flow.collectLatest { spacing ->
        state.value = spacing
    }
}

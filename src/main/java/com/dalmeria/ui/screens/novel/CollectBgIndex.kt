package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends for the flow's lifetime; an unchanged index does not re-notify collectors.
 */
suspend fun collectBgIndex(flow: Flow<Int>, state: MutableStateFlow<Int>) {
    flow.collectLatest { state.value = it }
}

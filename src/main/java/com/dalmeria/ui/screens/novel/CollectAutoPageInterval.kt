package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends until the flow completes; repeating an equal interval changes nothing.
 */
suspend fun collectAutoPageInterval(flow: Flow<Int>, state: MutableStateFlow<Int>) {
    flow.collectLatest { state.value = it }
}

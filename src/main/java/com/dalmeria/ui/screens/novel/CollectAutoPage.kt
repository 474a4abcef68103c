package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends until the flow ends; equal values cause no new emission.
 */
suspend fun collectAutoPage(flow: Flow<Boolean>, state: MutableStateFlow<Boolean>) {
    flow.collectLatest { state.value = it }
}

package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Suspends until completion; equal font sizes trigger no new emission.
 */
suspend fun collectFontSize(flow: Flow<Float>, state: MutableStateFlow<Float>) {
    flow.collectLatest { state.value = it }
}

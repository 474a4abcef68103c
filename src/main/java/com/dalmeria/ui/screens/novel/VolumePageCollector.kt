/*
 * Pushes each emitted Boolean into the given state flow, suspending until collection ends.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectVolumePage(
    flow: Flow<Boolean>,
    state: MutableStateFlow<Boolean>
) {
    // Setting an unchanged Boolean again notifies no state collectors.
    flow.collectLatest { state.value = it }
}

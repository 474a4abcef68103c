/*
 * Writes a Float straight into a shared state flow, replacing its value.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.MutableStateFlow

internal class LineHeightStateSetter(
    private val state: MutableStateFlow<Float>
) {
    internal suspend operator fun invoke(value: Float) {
        state.value = value
    }
}

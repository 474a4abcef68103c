/*
 * Writes a Boolean straight into a shared state flow, replacing its value.
 */
package com.dalmeria.ui.screens.novel

import kotlinx.coroutines.flow.MutableStateFlow

internal class HideTopBarStateSetter(
    private val state: MutableStateFlow<Boolean>
) {
    internal suspend operator fun invoke(value: Boolean) {
        state.value = value
    }
}

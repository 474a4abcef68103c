/*
 * Adapts a per-source toggle callback into a Boolean handler and ignores the checked value it
 * receives.
 */
package com.dalmeria.ui.screens.source

import com.dalmeria.domain.model.SourceInfo

internal class SourceToggleHandler(
    private val onToggle: (SourceInfo) -> Unit,
    private val source: SourceInfo
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        onToggle(source)
    }
}

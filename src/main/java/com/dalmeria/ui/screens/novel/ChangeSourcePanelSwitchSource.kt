/*
 * Callback with no arguments that asks the held view model to switch to the captured candidate
 * item, fixed when the object is built.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.MediaItem

internal class ChangeSourcePanelSwitchSource internal constructor(
    internal val viewModel: DalmeRiaViewModel,
    internal val candidate: MediaItem
) : () -> Unit {

    override fun invoke() {
        viewModel.switchSource(candidate)
    }
}

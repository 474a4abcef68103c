package com.dalmeria.ui.screens.source

import com.dalmeria.domain.model.SourceInfo

/**
 * Each invoke deletes the captured source through the view model.
 */
internal class SourceDeleteAction(private val viewModel: SourceManageViewModel, private val source: SourceInfo) : () -> Unit {
    override fun invoke() { viewModel.deleteSource(source) }
}

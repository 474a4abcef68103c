package com.dalmeria.ui.screens.source

import com.dalmeria.domain.model.SourceInfo

/**
 * Binds one source so the caller's delete callback needs no arguments. Built from a view model,
 * each invoke deletes the captured source through it.
 */
internal class SourceDeleteAction(
    private val onDelete: (SourceInfo) -> Unit,
    private val source: SourceInfo
) : () -> Unit {
    constructor(viewModel: SourceManageViewModel, source: SourceInfo) : this(viewModel::deleteSource, source)

    override fun invoke() {
        onDelete(source)
    }
}

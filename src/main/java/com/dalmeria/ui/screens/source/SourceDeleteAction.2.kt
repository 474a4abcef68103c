package com.dalmeria.ui.screens.source

import com.dalmeria.domain.model.SourceInfo

internal class SourceDeleteAction(
    private val onDelete: (SourceInfo) -> Unit,
    private val source: SourceInfo
) : () -> Unit {
    /**
     * Binds one source so the caller's delete callback needs no arguments.
     */
    override fun invoke() {
        onDelete(source)
    }
}

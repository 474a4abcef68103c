/*
 * Binds one source so each invoke toggles its enabled state through the view model.
 */
package com.dalmeria.ui.screens.source

import com.dalmeria.domain.model.SourceInfo

internal class SourceEnabledToggle(private val viewModel: SourceManageViewModel, private val source: SourceInfo) : () -> Unit {
    override fun invoke() { viewModel.toggleEnabled(source) }
}

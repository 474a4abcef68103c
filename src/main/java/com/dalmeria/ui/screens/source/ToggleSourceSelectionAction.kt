/*
 * Flips whether the source's id is in the selected list, removing it when present and adding it
 * otherwise.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalmeria.domain.model.SourceInfo

internal class ToggleSourceSelectionAction(
    private val selectedIds: SnapshotStateList<String>,
    private val source: SourceInfo
) : () -> Unit {
    override fun invoke() {
        if (selectedIds.contains(source.id)) selectedIds.remove(source.id) else selectedIds.add(source.id)
    }
}

/*
 * Turns selection mode on and marks the given source as selected.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.dalmeria.domain.model.SourceInfo

internal class EnterSelectionModeAction(
    private val selectedIds: SnapshotStateList<String>,
    private val source: SourceInfo,
    private val selectionMode: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectionMode.value = true
        // This check means the id appears at most once, so repeated calls add no duplicates.
        if (!selectedIds.contains(source.id)) {
            selectedIds.add(source.id)
        }
    }
}

/*
 * Draws the top bar's action buttons, with one set for selection mode and another for normal mode,
 * chosen by selectionMode. In selection mode it offers select-all or deselect-all and batch
 * enable, disable and delete. Each batch button filters displayedSources by selectedIds, hands the
 * matches to the view model, then leaves selection mode and clears the selection. In normal mode
 * it offers the sort menu, entry into selection mode and the table view toggle. All state is held
 * by the caller, so writes here recompose the surrounding screen.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.ui.theme.OnPrimary

@Composable
internal fun SourceManageTopBarActions(
    selectedIds:     SnapshotStateList<String>,
    selectionMode:   MutableState<Boolean>,
    displayedSources:List<SourceInfo>,
    viewModel:       SourceManageViewModel,
    sortMenuOpen:    MutableState<Boolean>,
    sortOrder:       MutableState<SourceSortOrder>,
    tableView:       MutableState<Boolean>
) {
    if (selectionMode.value) {
        // Select-all is judged by count alone: if selectedIds holds as many entries as
        // displayedSources, a press clears it, otherwise it becomes every displayed id (2 of 5
        // selected becomes 5).
        TextButton(onClick = {
            if (selectedIds.size == displayedSources.size)
                selectedIds.clear()
            else {
                // Clearing first keeps the list from holding an id twice when some were already
                // selected.
                selectedIds.clear()
                selectedIds.addAll(displayedSources.map { it.id })
            }
        }) {
            // Uses the same count test as the click handler, so the label always names what the
            // next press will do.
            Text(
                if (selectedIds.size == displayedSources.size) "取消全选" else "全选",
                color = OnPrimary,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // Only displayed sources whose id is selected are passed. Any selected id not in
        // displayedSources is left out, and the button stays disabled while nothing is selected.
        TextButton(
            onClick = {
                val sel = displayedSources.filter { it.id in selectedIds }
                viewModel.setEnabledBatch(sel, true)
                selectionMode.value = false; selectedIds.clear()
            },
            enabled = selectedIds.isNotEmpty()
        ) { Text("启用", color = OnPrimary) }
        TextButton(
            onClick = {
                val sel = displayedSources.filter { it.id in selectedIds }
                viewModel.setEnabledBatch(sel, false)
                selectionMode.value = false; selectedIds.clear()
            },
            enabled = selectedIds.isNotEmpty()
        ) { Text("禁用", color = OnPrimary) }
        // Delete keeps the same order as enable and disable: filter, call the view model, then
        // exit and clear.
        TextButton(
            onClick = {
                val sel = displayedSources.filter { it.id in selectedIds }
                viewModel.deleteBatch(sel)
                selectionMode.value = false; selectedIds.clear()
            },
            enabled = selectedIds.isNotEmpty()
        ) { Text("删除", color = OnPrimary) }
    } else {
        // Normal mode: sort + multi-select + view toggle
        Box {
            // Opening only sets the flag. The DropdownMenu below reads it as expanded, and
            // dismissing resets it.
            TextButton({ sortMenuOpen.value = true }) {
                Icon(Icons.AutoMirrored.Filled.Sort, "排序", tint = OnPrimary)
            }
            DropdownMenu(
                expanded = sortMenuOpen.value,
                onDismissRequest = { sortMenuOpen.value = false }
            ) {
                // One item per SourceSortOrder constant, in declaration order; the current one is
                // checked.
                SortMenuContent(sortOrder, sortMenuOpen)
            }
        }
        // Setting this swaps this function to the batch buttons and also changes SourceManageTitle
        // and SourceManageNavigationIcon, which read the same state.
        TextButton(onClick = { selectionMode.value = true }) {
            Text("多选", color = OnPrimary)
        }
        // Flips tableView and passes that same state to TableViewIcon.
        IconButton(onClick = { tableView.value = !tableView.value }) {
            TableViewIcon(tableView)
        }
    }
}

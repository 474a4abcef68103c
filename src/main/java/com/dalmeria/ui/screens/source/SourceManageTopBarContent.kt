package com.dalmeria.ui.screens.source

import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmeria.domain.model.SourceInfo

/**
 * The title, navigation icon and actions receive the same selectedIds and selectionMode instances,
 * so they stay in step. The title gets the full sources state, while actions work on
 * displayedSources.
 */
@Composable
internal fun SourceManageTopBarContent(
    selectedIds:     SnapshotStateList<String>,
    selectionMode:   MutableState<Boolean>,
    sources:         State<List<SourceInfo>>,
    onBack:          () -> Unit,
    displayedSources:List<SourceInfo>,
    viewModel:       SourceManageViewModel,
    sortMenuOpen:    MutableState<Boolean>,
    sortOrder:       MutableState<SourceSortOrder>,
    tableView:       MutableState<Boolean>
) {
    TopAppBar(
        title = { SourceManageTitle(selectedIds, selectionMode, sources) },
        navigationIcon = { SourceManageNavigationIcon(onBack, selectedIds, selectionMode) },
        actions = { SourceManageTopBarActions(
            selectedIds = selectedIds,
            selectionMode = selectionMode,
            displayedSources = displayedSources,
            viewModel = viewModel,
            sortMenuOpen = sortMenuOpen,
            sortOrder = sortOrder,
            tableView = tableView) }
    )
}

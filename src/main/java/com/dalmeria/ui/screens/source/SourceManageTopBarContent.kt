/*
 * Builds the source management top app bar from a title, a navigation icon and the actions from
 * SourceManageTopBarActions. All three read selectionMode and selectedIds, so entering or leaving
 * selection mode swaps the title text, the back or cancel icon and the action set together.
 * sources gives the total count shown in the title. displayedSources is the list that select-all
 * and the batch actions work on.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.ui.theme.OnPrimary
import com.dalmeria.ui.theme.Primary

@OptIn(ExperimentalMaterial3Api::class)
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
    // Each parameter is passed through to one of the three slots, and this function holds no state
    // of its own.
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
            tableView = tableView) },
        // The actions draw in OnPrimary, so the bar sits on Primary.
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Primary, titleContentColor = OnPrimary,
            navigationIconContentColor = OnPrimary, actionIconContentColor = OnPrimary
        )
    )
}

/** 选择模式显示已选数量，否则显示标题与书源总数。 */
@Composable
internal fun SourceManageTitle(
    selectedIds: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>,
    sources: State<List<SourceInfo>>
) {
    // Outside selection mode the count is the full sources list, not the displayed one, so 12
    // sources filtered down to 3 still reads 12.
    Text(if (selectionMode.value) "已选 ${selectedIds.size} 个源" else "源管理（${sources.value.size}）")
}

/** 选择模式下为「取消」（退出并清空选择），否则为返回。 */
@Composable
internal fun SourceManageNavigationIcon(
    onBack: () -> Unit,
    selectedIds: SnapshotStateList<String>,
    selectionMode: MutableState<Boolean>
) {
    // Cancel clears selectedIds as it leaves the mode, just as the batch actions do after running,
    // so the next selection starts empty.
    if (selectionMode.value) {
        IconButton(onClick = {
            selectionMode.value = false
            selectedIds.clear()
        }) { Icon(Icons.Default.Close, contentDescription = "取消") }
    } else {
        IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
    }
}

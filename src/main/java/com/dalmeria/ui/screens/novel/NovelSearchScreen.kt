package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SearchState
import com.dalmeria.ui.components.GroupedSearchResults
import com.dalmeria.ui.components.SearchBar

/** 小说搜索页：结果卡片可打开详情、直接「阅读」、加入 / 移出书架。 */
@Composable
fun NovelSearchScreen(
    viewModel: NovelSearchViewModel,
    onNovelSelected: (MediaItem) -> Unit,
    onNovelAction: (MediaItem) -> Unit,
    onNavigateBack: () -> Unit,
) {
    val shelfKeys by viewModel.shelfKeys.collectAsState()
    MediaSearchScreen("搜索小说", viewModel, onNavigateBack) { state, hint ->
        GroupedSearchResults(state.results, hint, onNovelSelected, onNovelAction, viewModel::toggleShelf, shelfKeys)
    }
}

/**
 * 搜索页骨架（三类搜索共用）：搜索框、模糊开关；未搜索时显示搜索历史（点按重搜、单条删除、清空），
 * 搜索后显示进度（已搜源数/总数、当前源）与 [results]。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaSearchScreen(
    title: String,
    viewModel: MediaSearchViewModel,
    onBack: () -> Unit,
    results: @Composable (state: SearchState, emptyHint: String) -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val query by viewModel.query.collectAsState()
    val history by viewModel.history.collectAsState()
    val fuzzy by viewModel.fuzzy.collectAsState()
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(title) },
            navigationIcon = {
                IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, contentDescription = "返回") }
            }
        )
    }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            SearchBar(query, viewModel::onQueryChange, viewModel::search,
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp))
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (fuzzy) "模糊搜索" else "精准搜索", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                Switch(checked = fuzzy, onCheckedChange = viewModel::setFuzzy)
            }
            if (!state.hasSearched) {
                if (history.isNotEmpty()) {
                    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("搜索历史", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                        TextButton(onClick = viewModel::clearHistory) { Text("清空") }
                    }
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    items(history, key = { it }) { word ->
                        Row(Modifier.fillMaxWidth().clickable { viewModel.search(word) }.padding(start = 16.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            Text(word, Modifier.weight(1f))
                            IconButton(onClick = { viewModel.removeHistory(word) }) {
                                Icon(Icons.Filled.Close, contentDescription = "删除 $word")
                            }
                        }
                    }
                }
            } else {
                if (state.isSearching) {
                    LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                }
                val current = if (state.isSearching && state.currentSource.isNotBlank()) " · 当前：${state.currentSource}" else ""
                Text(
                    "已搜索 ${state.searchedCount}/${state.totalCount} 个源 · ${state.results.size} 条结果$current",
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                state.error?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
                val hint = when {
                    state.isSearching -> ""
                    state.totalCount == 0 -> "没有已启用的书源"
                    else -> "没有找到「$query」的相关结果"
                }
                results(state, hint)
            }
        }
    }
}

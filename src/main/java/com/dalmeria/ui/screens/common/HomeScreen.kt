/*
 * The home screen shows three search shortcuts, a tab row over homeTabs, and the recent-reading
 * list from HomeViewModel.recent. The tab index is saved with rememberSaveable, and every change
 * calls setType with that tab's SourceType, so the view model decides what recent holds. The list
 * is also refreshed on every ON_RESUME. Tapping a row asks continueReading for the chapter list
 * and target chapter and passes them to onOpenHistory. A long press removes the entry at once,
 * with no confirmation, and the info button opens the detail screen that matches the item's type.
 */
package com.dalmeria.ui.screens.common

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.LibraryBooks
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Source
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.RecentReading
import com.dalmeria.domain.model.SourceType
import com.dalmeria.ui.components.BookMeta
import com.dalmeria.ui.components.CoverPlaceholderLetter

/** 首页标签：小说 / 动漫 / 视频，分别筛选对应类型的最近阅读。 */
private val homeTabs = listOf("小说" to SourceType.NOVEL, "动漫" to SourceType.COMIC, "视频" to SourceType.VIDEO)

/**
 * 首页：最近阅读（按类型分 tab），点击续读、长按移除；顶栏进入书架 / 书源 / 设置，下方三个搜索入口。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    viewModel: HomeViewModel,
    onOpenNovel: (MediaItem) -> Unit,
    onOpenComic: (MediaItem) -> Unit,
    onOpenVideo: (MediaItem) -> Unit,
    onOpenBookshelf: () -> Unit,
    onOpenSources: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenNovelSearch: () -> Unit,
    onOpenComicSearch: () -> Unit,
    onOpenVideoSearch: () -> Unit,
    onOpenHistory: (MediaItem, List<ChapterItem>, ChapterItem?) -> Unit
) {
    val recent by viewModel.recent.collectAsState()
    // rememberSaveable keeps the chosen tab across configuration changes, so the effect below
    // reapplies that tab's type after recreation.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // This also runs on first composition, so the list starts filtered to NOVEL (tab 0) unless a
    // saved tab exists. The index follows homeTabs' order: tab 1 maps to COMIC even though its
    // label is 动漫.
    LaunchedEffect(tab) { viewModel.setType(homeTabs[tab].second) }
    // 从阅读页返回时重新加载，刚读过的章节立即出现在列表里
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refresh() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("磊毛阅读") },
                actions = {
                    IconButton(onClick = onOpenBookshelf) { Icon(Icons.AutoMirrored.Filled.LibraryBooks, contentDescription = "书架") }
                    IconButton(onClick = onOpenSources) { Icon(Icons.Filled.Source, contentDescription = "书源") }
                    IconButton(onClick = onOpenSettings) { Icon(Icons.Filled.Settings, contentDescription = "设置") }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                OutlinedButton(onClick = onOpenNovelSearch, modifier = Modifier.weight(1f)) { Text("搜小说") }
                OutlinedButton(onClick = onOpenComicSearch, modifier = Modifier.weight(1f)) { Text("搜漫画") }
                OutlinedButton(onClick = onOpenVideoSearch, modifier = Modifier.weight(1f)) { Text("搜视频") }
            }
            TabRow(selectedTabIndex = tab) {
                homeTabs.forEachIndexed { i, (label, _) ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            // An empty recent list shows only the placeholder; the search buttons and tabs stay
            // above it.
            if (recent.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无最近阅读", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys combine sourceId and itemId. recent must not hold two entries with the
                    // same pair, because LazyColumn rejects duplicate keys.
                    items(recent, key = { "${it.sourceId}:${it.itemId}" }) { r ->
                        val item = r.toMediaItem()
                        // The MediaItem is built once per row, so onOpenHistory and the detail
                        // routes receive the same object. The when over item.type has no else
                        // branch, so a new SourceType needs its own detail route here.
                        RecentRow(
                            r,
                            onClick = { viewModel.continueReading(r) { ch, target -> onOpenHistory(item, ch, target) } },
                            onLongClick = { viewModel.removeRecent(r) },
                            onDetail = {
                                when (item.type) {
                                    SourceType.NOVEL -> onOpenNovel(item)
                                    SourceType.COMIC -> onOpenComic(item)
                                    SourceType.VIDEO -> onOpenVideo(item)
                                }
                            }
                        )
                        HorizontalDivider()
                    }
                }
            }
        }
    }
}

/**
 * Copies only identity and display fields; every other MediaItem parameter keeps its default. A
 * detail screen opened from here therefore starts from this partial item.
 */
private fun RecentReading.toMediaItem() = MediaItem(
    id = itemId, title = title, cover = cover, author = author,
    type = type, detailUrl = detailUrl, sourceId = sourceId
)

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun RecentRow(r: RecentReading, onClick: () -> Unit, onLongClick: () -> Unit, onDetail: () -> Unit) {
    // The whole row handles tap and long press, while the trailing info button has its own click
    // that opens details instead.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // No image is loaded here; the cover area is CoverPlaceholderLetter drawn from the title
        // at 40dp.
        CoverPlaceholderLetter(modifier = Modifier.size(40.dp), title = r.title)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(r.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                "读到：${r.chapterTitle}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(BookMeta.recentTime(r.updatedAt), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
        }
        IconButton(onClick = onDetail) { Icon(Icons.Filled.Info, contentDescription = "详情") }
    }
}

/*
 * Shows the saved books as a list and opens one where reading last stopped, through the view
 * model's continueReading callback. Each row is identified by the string sourceId:id, and that
 * same key drives the LazyColumn item keys, the progress lookup and the multi-select set. A long
 * press starts selection mode with just that book picked. After that, taps toggle books, and the
 * delete action removes the picked books in one batch and leaves selection mode. typeLabel is also
 * imported by the cache management screen.
 */
package com.dalmeria.ui.screens.bookshelf

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ReadingProgress

/** 类型简写标签 */
internal fun typeLabel(type: SourceType): String = when (type) {
    // The when has no else branch, so it compiles only while these three cases cover every
    // SourceType; adding a type means adding a label here.
    SourceType.NOVEL -> "小说"
    SourceType.COMIC -> "漫画"
    SourceType.VIDEO -> "视频"
}

/**
 * 章节进度（0..1）：读到第 chapterIndex+1 章 / 总章数；总章数取目录的章数，没有时取进度保存时的章数，都未知时为 null。
 */
internal fun progressFraction(progress: ReadingProgress, total: Int?): Float? {
    // The catalog total wins whenever it is non-null, even when it is 0, and then the result is
    // null rather than falling back to the saved count. For example, total null with
    // progress.totalChapter 12 gives count 12.
    val count = (total ?: progress.totalChapter).takeIf { it > 0 } ?: return null
    // chapterIndex is zero-based, so index 4 of 10 chapters gives 5 / 10 = 0.5. An index past the
    // end is clamped to 1 and a negative one to 0.
    return ((progress.chapterIndex + 1).toFloat() / count).coerceIn(0f, 1f)
}

/**
 * 书架：点击或「继续」从上次的章节续读；长按进入多选，可批量移除。
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun BookShelfScreen(
    viewModel: BookShelfViewModel,
    onOpen: (MediaItem, List<ChapterItem>, ChapterItem?) -> Unit,
    onBack: () -> Unit
) {
    val books by viewModel.books.collectAsState()
    val progressMap by viewModel.progressMap.collectAsState()
    val lastChapterMap by viewModel.lastChapterMap.collectAsState()
    val chapterCountMap by viewModel.chapterCountMap.collectAsState()
    // Both are kept with remember, not rememberSaveable, so the selection is lost when the screen
    // is recreated.
    var selecting by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf(setOf<String>()) }
    // 书单变化时补全最新章节与总章数（已有的跳过）
    LaunchedEffect(books) { viewModel.enrichChapterInfo(books) }
    // The same key format is used for list keys, the selected set and the progressMap lookup, so
    // all three must stay in step.
    val keyOf = { item: MediaItem -> "${item.sourceId}:${item.id}" }
    // Resets both together, so the title and the delete button never reflect a stale set after
    // leaving selection mode.
    val exitSelection = { selecting = false; selected = emptySet() }
    // Asks the view model for the chapter list and target chapter, then passes both to onOpen
    // along with the item.
    val open = { item: MediaItem -> viewModel.continueReading(item) { ch, t -> onOpen(item, ch, t) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selecting) "已选 ${selected.size} 本" else "书架") },
                navigationIcon = {
                    if (selecting) {
                        IconButton(onClick = exitSelection) { Icon(Icons.Filled.Close, contentDescription = "取消多选") }
                    } else {
                        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                    }
                },
                actions = {
                    if (selecting) {
                        // Only books still in the current list are removed; keys in selected for
                        // books that have vanished are ignored. Selection ends right after the
                        // call, without waiting for the removal to finish.
                        IconButton(
                            onClick = {
                                viewModel.removeBatch(books.filter { keyOf(it) in selected })
                                exitSelection()
                            },
                            enabled = selected.isNotEmpty()
                        ) { Icon(Icons.Filled.Delete, contentDescription = "批量移除") }
                    }
                }
            )
        }
    ) { padding ->
        if (books.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("书架空空如也", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Returning early keeps the LazyColumn from being composed when there are no books.
            return@Scaffold
        }
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            items(books, key = keyOf) { item ->
                val key = keyOf(item)
                // Toggling off the last picked book leaves selecting true with an empty set, so
                // the title reads 0 and delete is disabled.
                val toggle = { selected = if (key in selected) selected - key else selected + key }
                Box(
                    Modifier.combinedClickable(
                        onClick = { if (selecting) toggle() else open(item) },
                        onLongClick = { if (!selecting) { selecting = true; selected = setOf(key) } else toggle() }
                    )
                ) {
                    BookShelfItemContent(
                        selecting = selecting, selected = key in selected,
                        item = item, chapterCountMap = chapterCountMap,
                        key = key, progress = progressMap[key],
                        lastChapterMap = lastChapterMap,
                        onClick = { open(it) }, onRemove = { viewModel.remove(it) }
                    )
                }
                HorizontalDivider()
            }
        }
    }
}

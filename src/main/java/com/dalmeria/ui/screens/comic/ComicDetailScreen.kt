package com.dalmeria.ui.screens.comic

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalmeria.DalmeRiaApp
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.screens.novel.ChapterRow
import com.dalmeria.ui.screens.novel.DetailHeader
import com.dalmeria.ui.screens.novel.DetailTopBar
import com.dalmeria.ui.screens.novel.DownloadStatus

/**
 * 漫画详情：封面与信息、章节列表、加入书架、下载全部图片，
 * 以及「开始阅读」（无进度）/「继续阅读」（有保存的进度）。
 */
@Composable
fun ComicDetailScreen(
    viewModel: ComicDetailViewModel,
    item: MediaItem,
    onChapterClick: (ChapterItem) -> Unit,
    onReadClick: () -> Unit,
    onBack: () -> Unit
) {
    val detail by viewModel.detail.collectAsState()
    val chapters by viewModel.chapters.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val collected by viewModel.collected.collectAsState()
    val download by viewModel.download.collectAsState()
    LaunchedEffect(item) { viewModel.load(item) }
    // 有进度时显示「继续阅读」；从阅读器返回时重新查询
    val app = LocalContext.current.applicationContext as DalmeRiaApp
    val hasProgress by produceState(false, item) {
        value = runCatching { app.container.progressRepository.getProgress(item.sourceId, item.id) }.getOrNull() != null
    }
    val book = detail ?: item

    Scaffold(topBar = { DetailTopBar(book.title, onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { DetailHeader(book) }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onReadClick) { Text(if (hasProgress) "继续阅读" else "开始阅读") }
                    OutlinedButton(onClick = viewModel::toggleCollect) { Text(if (collected) "已在书架" else "加入书架") }
                    OutlinedButton(onClick = viewModel::downloadComic, enabled = download?.isDownloading != true) { Text("下载") }
                }
            }
            item { DownloadStatus(download) }
            book.desc?.takeIf { it.isNotBlank() }?.let { desc ->
                item { Text(desc.trim(), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp)) }
            }
            item {
                Text("章节（${chapters.size}）", style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                if (loading && chapters.isEmpty()) CircularProgressIndicator(Modifier.padding(16.dp))
            }
            items(chapters) { ch -> ChapterRow(ch.title) { onChapterClick(ch) } }
        }
    }
}

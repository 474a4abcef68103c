package com.dalmeria.ui.screens.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.screens.novel.ChapterRow
import com.dalmeria.ui.screens.novel.DetailHeader
import com.dalmeria.ui.screens.novel.DetailTopBar
import com.dalmeria.ui.screens.novel.DownloadStatus

/** 视频详情：封面与信息、剧集列表（点击播放）、加入书架、下载。 */
@Composable
fun VideoDetailScreen(
    viewModel: VideoDetailViewModel,
    item: MediaItem,
    onEpisodeClick: (ChapterItem) -> Unit,
    onBack: () -> Unit,
) {
    val detail by viewModel.detail.collectAsState()
    val episodes by viewModel.episodes.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val collected by viewModel.collected.collectAsState()
    val download by viewModel.download.collectAsState()
    LaunchedEffect(item) { viewModel.load(item) }
    val video = detail ?: item

    Scaffold(topBar = { DetailTopBar(video.title, onBack) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item { DetailHeader(video) }
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = viewModel::toggleCollect) { Text(if (collected) "已在书架" else "加入书架") }
                    OutlinedButton(onClick = viewModel::downloadVideo, enabled = download?.isDownloading != true) { Text("下载") }
                }
            }
            item { DownloadStatus(download) }
            video.desc?.takeIf { it.isNotBlank() }?.let { desc ->
                item { Text(desc.trim(), style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(16.dp)) }
            }
            item {
                Text("剧集（${episodes.size}）", style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                if (loading && episodes.isEmpty()) CircularProgressIndicator(Modifier.padding(16.dp))
            }
            items(episodes) { ep -> ChapterRow(ep.title) { onEpisodeClick(ep) } }
        }
    }
}

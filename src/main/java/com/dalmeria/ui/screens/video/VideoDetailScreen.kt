/*
 * Shows a video's detail page by passing the view model's detail, episodes, loading and download
 * state to the shared DetailPage, adding the collect and download buttons as its extra actions.
 * load runs again whenever a different item is passed. Until detail arrives, the passed item is
 * shown in its place.
 */
package com.dalmeria.ui.screens.video

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.screens.novel.DetailPage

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

    DetailPage(video, onBack, download, "剧集", episodes, loading, onEpisodeClick) {
        OutlinedButton(onClick = viewModel::toggleCollect) { Text(if (collected) "已在书架" else "加入书架") }
        // Disabled only while the download state reports isDownloading true; a null download state
        // leaves the button enabled.
        OutlinedButton(onClick = viewModel::downloadVideo, enabled = download?.isDownloading != true) { Text("下载") }
    }
}

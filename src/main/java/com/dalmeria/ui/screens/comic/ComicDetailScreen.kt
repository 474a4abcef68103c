/*
 * Shows a comic's detail page through the shared DetailPage, passing it the view model's detail,
 * chapters, loading and download state plus three action buttons. Loading starts from a
 * LaunchedEffect keyed on item, and until detail arrives the passed item is displayed.
 */
package com.dalmeria.ui.screens.comic

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.platform.LocalContext
import com.dalmeria.DalmeRiaApp
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.screens.novel.DetailPage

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
    // Any exception from the progress lookup counts as no progress, so the button then reads 开始阅读.
    // The query runs again whenever item changes.
    val hasProgress by produceState(false, item) {
        value = runCatching { app.container.progressRepository.getProgress(item.sourceId, item.id) }.getOrNull() != null
    }
    val book = detail ?: item

    DetailPage(book, onBack, download, "章节", chapters, loading, onChapterClick) {
        Button(onClick = onReadClick) { Text(if (hasProgress) "继续阅读" else "开始阅读") }
        OutlinedButton(onClick = viewModel::toggleCollect) { Text(if (collected) "已在书架" else "加入书架") }
        // Disabled only while download reports isDownloading as true; a null download state leaves
        // it enabled.
        OutlinedButton(onClick = viewModel::downloadComic, enabled = download?.isDownloading != true) { Text("下载") }
    }
}

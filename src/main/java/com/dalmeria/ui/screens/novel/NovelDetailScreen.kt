package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem

/**
 * 小说详情：封面与信息、作者（点击搜索其作品）、简介、目录；
 * 阅读（从保存的章节继续）、加入书架、下载全本、换源（同书其他书源的候选）。
 */
@Composable
fun NovelDetailScreen(
    viewModel: NovelDetailViewModel,
    target: MediaItem,
    onChapterClick: (ChapterItem) -> Unit,
    onTargetClick: (MediaItem) -> Unit,
    onCandidateClick: (MediaItem) -> Unit,
    onBack: () -> Unit,
    onAuthorClick: (String) -> Unit,
) {
    val detail by viewModel.detail.collectAsState()
    val chapters by viewModel.chapters.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val collected by viewModel.collected.collectAsState()
    val download by viewModel.download.collectAsState()
    val changeSourceOpen by viewModel.changeSourceOpen.collectAsState()

    LaunchedEffect(target) { viewModel.load(target) }
    val book = detail ?: target

    DetailPage(book, onBack, download, "目录", chapters, loading, onChapterClick, onAuthorClick) {
        Button(onClick = { onTargetClick(book) }) { Text("阅读") }
        OutlinedButton(onClick = viewModel::toggleCollect) { Text(if (collected) "已在书架" else "加入书架") }
        OutlinedButton(onClick = viewModel::downloadBook, enabled = download?.isDownloading != true) { Text("下载") }
        OutlinedButton(onClick = viewModel::openChangeSource) { Text("换源") }
    }

    if (changeSourceOpen) ChangeSourceDialog(viewModel, onCandidateClick)
}

/** 目录行。漫画、视频详情共用。 */
@Composable
internal fun ChapterRow(title: String, onClick: () -> Unit) {
    Text(title, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp))
    HorizontalDivider()
}

/** 换源候选：同名（同作者）书在其他书源的条目，点击打开其详情。 */
@Composable
private fun ChangeSourceDialog(viewModel: NovelDetailViewModel, onCandidateClick: (MediaItem) -> Unit) {
    val candidates by viewModel.changeSourceCandidates.collectAsState()
    val loading by viewModel.changeSourceLoading.collectAsState()
    val error by viewModel.changeSourceError.collectAsState()
    AlertDialog(
        onDismissRequest = viewModel::closeChangeSource,
        confirmButton = { TextButton(onClick = viewModel::closeChangeSource) { Text("关闭") } },
        title = { Text("换源") },
        text = {
            Column {
                when {
                    loading -> CircularProgressIndicator()
                    error != null -> Text(error.orEmpty(), color = MaterialTheme.colorScheme.error)
                    candidates.isEmpty() -> Text("没有找到其他书源")
                }
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(candidates) { c ->
                        Column(Modifier.fillMaxWidth().clickable {
                            viewModel.closeChangeSource()
                            onCandidateClick(c)
                        }.padding(vertical = 8.dp)) {
                            Text(c.title, style = MaterialTheme.typography.titleSmall)
                            Text(listOfNotNull(c.sourceName.ifBlank { c.sourceId }, c.author?.takeIf { it.isNotBlank() })
                                .joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    )
}

/*
 * Renders one media item as a clickable card, with a fixed 72×96 dp cover on the left and a
 * weighted text column on the right. The cover is the network image when item.cover is non-blank.
 * It is CoverPlaceholderLetter when the cover is blank, and also while the image loads or after it
 * fails. The column shows the title, then the author, a meta line from BookMeta.summaryLine, the
 * source name and the action buttons. Each optional line is left out when its value is blank, and
 * each button when its callback is null. inShelf only changes the shelf button's label.
 */
package com.dalmeria.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.dalmeria.domain.model.MediaItem

/**
 * 单条搜索结果：封面（缺失或加载中/失败时书名首字占位）、书名、作者、元信息、来源，
 * 以及「阅读」与「加入书架 / 已在书架」按钮（对应回调为 null 时不显示）。点击卡片打开详情。
 */
@Composable
fun MediaItemCard(
    item: MediaItem,
    onOpen: () -> Unit,
    onRead: (() -> Unit)?,
    onToggleShelf: (() -> Unit)?,
    inShelf: Boolean,
) {
    Card(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            val coverModifier = Modifier.size(width = 72.dp, height = 96.dp)
            // A null or blank cover skips the image request entirely.
            if (item.cover.isNullOrBlank()) {
                CoverPlaceholderLetter(coverModifier, item.title)
            } else {
                // The subcompose variant lets the content below choose what to draw for each
                // painter state.
                SubcomposeAsyncImage(
                    model = item.cover,
                    contentDescription = item.title,
                    modifier = coverModifier,
                    contentScale = ContentScale.Crop
                ) {
                    // Any state other than Loading or Error, including success, draws the loaded
                    // image.
                    when (painter.state) {
                        is AsyncImagePainter.State.Loading, is AsyncImagePainter.State.Error ->
                            CoverPlaceholderLetter(Modifier.fillMaxSize(), item.title)
                        else -> SubcomposeAsyncImageContent()
                    }
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the column the width left after the cover and spacer, so long
            // titles wrap and are cut with an ellipsis instead of pushing the row wider.
            Column(Modifier.weight(1f)) {
                Text(item.title, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                val muted = MaterialTheme.colorScheme.onSurfaceVariant
                item.author?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall, color = muted, maxLines = 1)
                }
                BookMeta.summaryLine(item).takeIf { it.isNotEmpty() }?.let {
                    Text(it, style = MaterialTheme.typography.labelSmall, color = muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                if (item.sourceName.isNotBlank()) {
                    Text("来源：${item.sourceName}", style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The row is omitted when both callbacks are null, so no empty space is left below
                // the text.
                if (onRead != null || onToggleShelf != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        onRead?.let { OutlinedButton(onClick = it) { Text("阅读") } }
                        // The card only picks the label from inShelf; what toggling does is up to
                        // the caller.
                        onToggleShelf?.let { TextButton(onClick = it) { Text(if (inShelf) "已在书架" else "加入书架") } }
                    }
                }
            }
        }
    }
}

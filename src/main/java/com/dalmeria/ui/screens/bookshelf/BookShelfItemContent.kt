/*
 * Renders one bookshelf row for a media item: an optional selection marker, the cover or a
 * placeholder letter, then the title, a type and author line, reading progress and the latest
 * chapter, and finally continue and remove actions. The caller passes in lookup maps keyed by
 * `key` for the chapter total and the latest chapter title, plus the item's reading progress.
 * `selecting` switches the row between selection mode, which shows the marker, and normal mode,
 * which shows the action buttons.
 */
package com.dalmeria.ui.screens.bookshelf

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.dalmeria.domain.repository.ReadingProgress
import com.dalmeria.ui.components.CoverPlaceholderLetter

/**
 * Both maps are looked up with `key`, not with the item. A missing entry just means there is no
 * chapter total, or no "latest" line. The `onClick` and `onRemove` callbacks can only fire when
 * `selecting` is false.
 */
@Composable
internal fun BookShelfItemContent(
    selecting: Boolean, selected: Boolean,
    item: MediaItem, chapterCountMap: Map<String, Int>,
    key: String, progress: ReadingProgress?,
    lastChapterMap: Map<String, String>,
    onClick: (MediaItem) -> Unit, onRemove: (MediaItem) -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The marker appears only in selection mode and has no content description. A filled
        // primary check means selected, and an outlined ring means not selected.
        if (selecting) {
            Icon(
                imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                contentDescription = null,
                tint = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.width(8.dp))
        }
        // A null or blank cover skips image loading entirely. The placeholder uses the same 64×84
        // dp size as the image so every row lines up.
        if (item.cover.isNullOrBlank()) {
            CoverPlaceholderLetter(
                modifier = Modifier.size(width = 64.dp, height = 84.dp),
                title = item.title
            )
        } else {
            // While the image is loading, or if it fails, the placeholder letter is shown. Any
            // other painter state renders the loaded image, cropped to fill the 64×84 dp box.
            SubcomposeAsyncImage(
                model = item.cover,
                contentDescription = item.title,
                modifier = Modifier.size(width = 64.dp, height = 84.dp),
                contentScale = ContentScale.Crop,
                content = {
                    when (painter.state) {
                        is AsyncImagePainter.State.Loading -> CoverPlaceholderLetter(
                            modifier = Modifier.size(width = 64.dp, height = 84.dp),
                            title = item.title
                        )
                        is AsyncImagePainter.State.Error -> CoverPlaceholderLetter(
                            modifier = Modifier.size(width = 64.dp, height = 84.dp),
                            title = item.title
                        )
                        else -> SubcomposeAsyncImageContent()
                    }
                }
            )
        }
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the text column all the width left over, which keeps the buttons
        // pinned at the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.title,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            // `listOfNotNull` drops a null or blank author, so there is no dangling separator. A
            // label "X" with author "Li" gives "X · Li". With no author it gives just "X".
            val display = listOfNotNull(
                typeLabel(item.type),
                item.author.takeIf { !it.isNullOrBlank() }
            ).joinToString(" · ")
            Text(
                text = display,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // `total` is null when the map has no entry for `key`, and it is passed to
            // `progressFraction` as it is.
            val total = chapterCountMap[key]
            val f = progress?.let { progressFraction(it, total) }
            // The bar is drawn only when progress exists and `progressFraction` returns a non-null
            // fraction. Otherwise only the text line below appears.
            if (f != null) {
                LinearProgressIndicator(
                    progress = { f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp)
                )
                Spacer(Modifier.height(2.dp))
            }
            // The line shows the saved chapter title after a "read to" label, or a "not started"
            // label when `progress` is null.
            Text(
                text = progress?.let { "读到：${it.chapterTitle}" } ?: "未开始",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The "latest" line and its spacer appear only when `lastChapterMap` has an entry for
            // `key`.
            lastChapterMap[key]?.let { latest ->
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "最新：$latest",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // Both actions are hidden in selection mode. Tapping continue passes the item to
        // `onClick`, and the delete icon passes it to `onRemove`.
        if (!selecting) {
            Button(onClick = { onClick(item) }) { Text("继续") }
            IconButton(onClick = { onRemove(item) }) {
                Icon(Icons.Filled.Delete, contentDescription = "移除")
            }
        }
    }
}

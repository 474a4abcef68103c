/*
 * Shows search results as a lazy list of groups that FuzzyMatch.groupDuplicates builds from the
 * flat result list. Each group is drawn either collapsed, as one GroupCard for its first member,
 * or expanded, as a MediaItemCard for every member followed by a collapse row. The only state is
 * expandedKeys, a saveable set of group keys. Clicking a collapsed multi-member card adds its key
 * to the set, and the collapse row removes it. Shelf membership is checked by looking up
 * "sourceId|id" strings in shelfKeys.
 */
package com.dalmeria.ui.components

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.source.search.FuzzyMatch

/**
 * 搜索结果分组：同书跨源以单卡聚合呈现。
 * 折叠态：单卡（封面 + 书名 + 作者 · 状态 + 摘要 + 来源或"N 个书源"提示）。
 * 展开态：组内所有成员 MediaItemCard，末尾"收起"按钮。
 */
@Composable
fun GroupedSearchResults(
    results: List<MediaItem>,
    isEmptyHint: String,
    onItemClick: (MediaItem) -> Unit,
    onRead: ((MediaItem) -> Unit)?,
    onToggleShelf: ((MediaItem) -> Unit)? = null,
    shelfKeys: Set<String> = emptySet(),
) {
    // The function returns here before the remember calls. While results are empty, the saved
    // expansion set leaves composition and is discarded, so groups come back collapsed after an
    // empty result.
    if (results.isEmpty()) {
        if (isEmptyHint.isBlank()) return
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(isEmptyHint, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        return
    }

    // 缓存分组结果
    val groups = remember(results) { FuzzyMatch.groupDuplicates(results) }
    // Holds group keys rather than indexes, so an expanded group stays open when the list is
    // regrouped, as long as its head still normalizes to the same title and author.
    // rememberSaveable also keeps the set across configuration changes.
    var expandedKeys by rememberSaveable { mutableStateOf(setOf<String>()) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = 8.dp)
    ) {
        // groupIndex only feeds the lazy item key. Expansion is decided by the key derived from
        // the head.
        groups.forEachIndexed { groupIndex, group ->
            val head = group.first()
            // The key is the normalized title, a bar, then the normalized author, or nothing after
            // the bar when the author is null. Groups whose heads normalize to the same pair share
            // one key, so they expand and collapse together.
            val key = "${FuzzyMatch.normalize(head.title)}|${head.author?.let { FuzzyMatch.normalize(it) } ?: ""}"
            val isExpanded = key in expandedKeys
            val hasMulti = group.size > 1

            // The lazy item identity comes from the position, so after regrouping, item N is
            // whichever group now sits at index N.
            item(key = "group_$groupIndex") {
                // The expanded layout replaces the GroupCard inside the same lazy item.
                // animateContentSize animates the height change.
                if (isExpanded) {
                    Column(Modifier
                        .fillMaxWidth()
                        .animateContentSize()) {
                        // Every member gets its own card, so the user can open, read or shelve a
                        // specific source's copy.
                        group.forEach { item ->
                            MediaItemCard(
                                item = item,
                                onOpen = { onItemClick(item) },
                                onRead = onRead?.let { r -> { r(item) } },
                                onToggleShelf = onToggleShelf?.let { h -> { h(item) } },
                                inShelf = shelfKeys.contains("${item.sourceId}|${item.id}")
                            )
                        }
                        // 收起按钮
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { expandedKeys = expandedKeys - key }
                                .padding(vertical = 10.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The collapse row clears only this group's key and leaves other
                            // expanded groups open.
                            Icon(Icons.Filled.ExpandLess, contentDescription = "收起",
                                tint = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(4.dp))
                            // The label counts all members, including the head.
                            Text(
                                "收起 ${group.size} 个书源",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelMedium
                            )
                        }
                    }
                } else {
                    // In the collapsed state a single-member group opens directly through
                    // onItemClick. A multi-member group only expands and never opens an item from
                    // this card.
                    GroupCard(
                        item = head,
                        sourceCount = group.size,
                        hasMulti = hasMulti,
                        onClick = { if (!hasMulti) onItemClick(head) else expandedKeys = expandedKeys + key }
                    )
                }
            }
        }
    }
}

/**
 * Draws one collapsed card for a group head: the cover on the left, text lines in the middle and,
 * for multi-member groups, an expand icon on the right. The whole card forwards its click to
 * onClick.
 */
@Composable
private fun GroupCard(
    item: MediaItem,
    sourceCount: Int,
    hasMulti: Boolean,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        Row(modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The fixed 72×96 dp box keeps every row the same height whether or not a cover loads.
            // Its surfaceVariant background shows behind transparent or cropped images.
            Box(Modifier
                .size(width = 72.dp, height = 96.dp)
                .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(4.dp)),
                contentAlignment = Alignment.Center) {
                // A null or blank cover skips the network load and shows the letter placeholder
                // immediately.
                if (!item.cover.isNullOrBlank()) {
                    SubcomposeAsyncImage(
                        model = item.cover,
                        contentDescription = item.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    ) {
                        // Loading and Error both show the placeholder, so a failed URL looks the
                        // same as a missing one. Every other state, including success, draws the
                        // loaded image.
                        when (painter.state) {
                            is AsyncImagePainter.State.Error ->
                                CoverPlaceholderLetter(Modifier.fillMaxSize(), item.title)
                            is AsyncImagePainter.State.Loading ->
                                CoverPlaceholderLetter(Modifier.fillMaxSize(), item.title)
                            else -> SubcomposeAsyncImageContent()
                        }
                    }
                } else {
                    CoverPlaceholderLetter(Modifier.fillMaxSize(), item.title)
                }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the cover, the spacer and the
            // optional icon, so long titles ellipsize instead of pushing the icon off the card.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    item.title,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                // listOfNotNull drops a blank author and a null status. For example, author "Li"
                // with a null status yields "Li", and neither present yields an empty string.
                val subtitle = listOfNotNull(
                    item.author?.takeIf { it.isNotBlank() },
                    BookMeta.statusText(item)
                ).joinToString(" · ")
                // An empty subtitle skips both the text and its 2 dp spacer, so the layout has no
                // gap.
                if (subtitle.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // An empty summary line is skipped along with its spacer.
                val metaLine = BookMeta.summaryLine(item)
                if (metaLine.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        metaLine,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.85f),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.height(4.dp))
                // A multi-member group shows the source count in place of a source name, because
                // the head's source is only one of several. A single item with a blank source name
                // shows neither line, but the 4 dp spacer above is still added.
                if (hasMulti) {
                    Text(
                        "$sourceCount 个书源，点击展开换源",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                } else if (item.sourceName.isNotBlank()) {
                    Text(
                        "来源：${item.sourceName}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The expand icon appears only when a click will expand the group rather than open the
            // item.
            if (hasMulti) {
                Icon(
                    Icons.Filled.ExpandMore,
                    contentDescription = "展开",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/*
 * Lists every book with cached chapters, showing its type, chapter count and size under a header
 * with the overall totals, all read from CacheManageViewModel's state flows. Deleting one book or
 * clearing everything goes through two state holders: pendingRemove holds the book waiting for
 * confirmation, and confirmClearAll flags the clear-all request. While either is set, a
 * ConfirmDialog is drawn after the Scaffold. Confirming calls the view model and then the dismiss
 * callback, which resets that state and closes the dialog.
 */
package com.dalmeria.ui.screens.cache

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookCacheSummary
import com.dalmeria.ui.screens.bookshelf.typeLabel
import java.util.Locale

/** 字节数转可读大小，如 2048 → "2.0 KB"。 */
internal fun formatSize(bytes: Long): String = when {
    // Sizes below 1024 stay in bytes, 2048 becomes 2.0 KB and 3 * 1024 * 1024 becomes 3.0 MB.
    // There is no larger unit, so 2 GB shows as 2048.0 MB. Locale.US keeps the decimal point a dot
    // whatever the device language.
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
    else -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
}

/**
 * 缓存管理：按书列出已缓存章节数与占用空间；删除单本或清空全部前都要确认。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CacheManageScreen(viewModel: CacheManageViewModel, onBack: () -> Unit) {
    // books is kept as the State object rather than a delegated value. The object itself is handed
    // to CacheManageClearAllButton, and the list is read through books.value.
    val books = viewModel.books.collectAsState()
    val totalCount by viewModel.totalCount.collectAsState()
    val totalSize by viewModel.totalSize.collectAsState()
    val pendingRemove = remember { mutableStateOf<BookCacheSummary?>(null) }
    val confirmClearAll = remember { mutableStateOf(false) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("缓存管理") },
                navigationIcon = { CacheManageBackButton(onBack)() },
                actions = { CacheManageClearAllButton(books, confirmClearAll)(this) }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            Text(
                "共 $totalCount 章 · ${formatSize(totalSize)}",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.titleSmall
            )
            HorizontalDivider()
            // The empty message sits above the list; the LazyColumn is still composed and simply
            // has no items.
            if (books.value.isEmpty()) {
                Text("暂无缓存", modifier = Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            val list = books.value
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Item keys come from LazyItemKey over the same list, built from sourceId:itemId.
                items(list.size, key = LazyItemKey({ b -> (b as BookCacheSummary).let { "${it.sourceId}:${it.itemId}" } }, list)) { i ->
                    val book = list[i]
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // A blank title is replaced by itemId in this row.
                            Text(book.itemTitle.ifBlank { book.itemId }, style = MaterialTheme.typography.titleMedium)
                            // A type string that SourceType.fromString does not recognise is shown
                            // exactly as stored instead of a label.
                            val type = SourceType.fromString(book.itemType)?.let(::typeLabel) ?: book.itemType
                            Text(
                                "$type · 已缓存 ${book.chapterCount} 章 · ${formatSize(book.totalSize)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                        // The click handler is CacheManageRemoveRequest built from this book and
                        // pendingRemove; viewModel.remove is called only from the dialog below.
                        IconButton(onClick = CacheManageRemoveRequest(book, pendingRemove)) {
                            Icon(Icons.Filled.Delete, contentDescription = "删除缓存")
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }

    // Drawn outside the Scaffold content whenever a book is pending; dismissing without confirming
    // only clears pendingRemove.
    pendingRemove.value?.let { book ->
        ConfirmDialog(
            text = "删除《${book.itemTitle}》已缓存的 ${book.chapterCount} 章？",
            onConfirm = { viewModel.remove(book) },
            onDismiss = { pendingRemove.value = null }
        )
    }
    if (confirmClearAll.value) {
        ConfirmDialog(
            text = "清空全部 $totalCount 章缓存？",
            onConfirm = { viewModel.clearAll() },
            onDismiss = { confirmClearAll.value = false }
        )
    }
}

/**
 * The confirm button runs the action first and then onDismiss. Both callers rely on onDismiss to
 * reset their state holder, which closes the dialog after deleting.
 */
@Composable
private fun ConfirmDialog(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确认删除") },
        text = { Text(text) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text("删除") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

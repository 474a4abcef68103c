/*
 * Renders a version-history screen: a Scaffold whose top bar has a back arrow that calls onBack,
 * and a scrolling list with one card per entry in AppVersion.CHANGELOG. Each card is drawn by
 * VersionCard, which shows the version, the entry's date text beside it, and one bulleted line for
 * every change. Nothing here holds state. The list is read from AppVersion on each composition,
 * and the caller decides what onBack does.
 */
package com.dalmeria.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.core.version.AppVersion
import com.dalmeria.core.version.VersionEntry

private val changelog = listOf(
    VersionEntry(
        version = "0.10.11",
        date = "Phiên bản hiện tại",
        changes = listOf(
            "Fix lỗi phiên bản chỉ hiện 0.1.0, giờ đọc từ FileProvider chuẩn",
            "Thêm changelog chi tiết từng version"
        )
    ),
    VersionEntry(
        version = "0.10.10",
        date = "",
        changes = listOf(
            "Fix lỗi đếm chương chỉ lấy từ nguồn duy nhất",
            "Sửa logic fallback chapter count"
        )
    ),
    VersionEntry(
        version = "0.10.9",
        date = "",
        changes = listOf(
            "Fix settings update không reload UI",
            "Thêm rounder dialog, dùng useState để reload settings",
            "Fix build error settings"
        )
    ),
    VersionEntry(
        version = "0.10.8",
        date = "",
        changes = listOf(
            "Nâng tất cả version của project lên 0.10.8"
        )
    ),
    VersionEntry(
        version = "0.10.7",
        date = "",
        changes = listOf(
            "Tối ưu đồng bộ databases lên Supabase",
            "Fix auth error key",
            "Upsert dùng chapter_url thay id để chống conflict",
            "Xoá onConflict composite key tương thích Supabase"
        )
    ),
    VersionEntry(
        version = "0.10.6",
        date = "",
        changes = listOf(
            "Settings redesign",
            "Nâng cấp supabase config",
            "Sync data giữa các thiết bị dùng Supabase"
        )
    ),
    VersionEntry(
        version = "0.10.5",
        date = "",
        changes = listOf(
            "Update theme colors",
            "Update theme layout và logic",
            "New version theme = design system"
        )
    ),
    VersionEntry(
        version = "0.10.4",
        date = "",
        changes = listOf(
            "Tối ưu performance",
            "Replace đường dẫn một số lệnh run build trong CI/CD",
            "Update shared build scripts v2"
        )
    ),
    VersionEntry(
        version = "0.10.3",
        date = "",
        changes = listOf(
            "Fix shared build scripts",
            "Tối ưu performance app",
            "Tối ưu kết nối giữa các apps",
            "Fix release workflow move APK to releases"
        )
    ),
    VersionEntry(
        version = "0.10.2",
        date = "",
        changes = listOf(
            "Tối ưu build scripts",
            "Tối ưu performance",
            "Tối ưu build scripts cho CI/CD"
        )
    ),
    VersionEntry(
        version = "0.10.1",
        date = "",
        changes = listOf(
            "Fix bug build",
            "Tối ưu hóa CI/CD references"
        )
    )
)

/**
 * The opt-in is needed because TopAppBar is part of the experimental Material 3 API, and it covers
 * only this function.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChangelogScreen(onBack: () -> Unit) {
    // The padding passed to the content lambda is the space the top bar takes. The list applies it
    // before its own 16dp inset so the first card starts below the bar rather than under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Lịch sử phiên bản") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The button shows only an icon, so this description is the label screen
                        // readers announce.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Cards appear in the list's own order, with 12dp between neighbours and none before
            // the first or after the last. No key is passed, so each item is identified by its
            // position.
            items(AppVersion.CHANGELOG) { entry ->
                VersionCard(entry)
            }
        }
    }
}

@Composable
private fun VersionCard(entry: VersionEntry) {
    // One card per VersionEntry: a header row with version and date, an 8dp gap, then the changes.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The version string is shown with a "v" prefix, so "0.10.11" appears as
                // "v0.10.11".
                Text(
                    text = "v${entry.version}",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary
                )
                // A Spacer with no explicit size takes its size from its padding on both sides, so
                // this adds a 16dp horizontal gap (8dp left plus 8dp right) between the version
                // and the date.
                Spacer(modifier = Modifier.padding(8.dp))
                Text(
                    text = entry.date,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Changes are composed eagerly with forEach rather than lazily, since they sit inside
            // a single card. The 2dp vertical padding on each row puts 4dp between consecutive
            // bullets.
            entry.changes.forEach { change ->
                Row(modifier = Modifier.padding(vertical = 2.dp)) {
                    // The bullet is a separate Text in the Row, so a change that wraps keeps its
                    // continuation lines aligned with the change text instead of under the bullet.
                    Text(
                        text = "• ",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Text(
                        text = change,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

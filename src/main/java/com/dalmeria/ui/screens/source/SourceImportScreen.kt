/*
 * Imports a source in one of three ways, chosen by a tab: a URL goes to viewModel.importFromUrl,
 * pasted text goes to viewModel.importSource, and a picked document's text and display name also
 * go to importSource. The screen keeps only the tab index and the two text fields as its own
 * state. The loading, downloading, progress and message values all come from the view model's
 * flows, so the view model alone decides when the buttons are disabled, which indicator shows and
 * what message appears.
 */
package com.dalmeria.ui.screens.source

import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** 导入源：网址（显示下载进度）、粘贴文本、选择文件（.json / .js / .txt）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceImportScreen(
    viewModel: SourceManageViewModel,
    onBack: () -> Unit
) {
    // While loading is true every import button is disabled, so a second import cannot be started
    // from this screen until the view model clears the flag.
    val loading by viewModel.loading.collectAsState()
    val downloading by viewModel.downloading.collectAsState()
    // Treated as a fraction from 0 to 1, as the percent text below shows; null means no known
    // progress, and then the spinner is used instead of the bar.
    val downloadProgress by viewModel.downloadProgress.collectAsState()
    val message by viewModel.message.collectAsState()
    // Tab 0 is the URL, 1 is pasted text, and any other value is the file tab; remember, not
    // rememberSaveable, so the tab and both text fields reset on a configuration change.
    var tab by remember { mutableIntStateOf(0) }
    var url by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    // Taken from the composition so the picker callback below can query and open the chosen URI.
    val resolver = LocalContext.current.contentResolver
    // 读出文件文本与显示名；文件名决定格式识别（.txt 可写书源网址）与首个源的 id
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Only DISPLAY_NAME is requested; a null or empty cursor leaves name null, and
        // importSource is still called with the text.
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        // The whole document is read into memory and decoded as UTF-8; if the stream cannot be
        // opened, raw is null and nothing is imported, with no message shown.
        val raw = resolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
        if (raw != null) viewModel.importSource(raw, name)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("导入源") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Labels map to indexes 0, 1 and 2, matching the branches of the when below.
            TabRow(selectedTabIndex = tab) {
                listOf("网址", "文本", "文件").forEachIndexed { i, label ->
                    Tab(selected = tab == i, onClick = { tab = i }, text = { Text(label) })
                }
            }
            when (tab) {
                0 -> {
                    OutlinedTextField(
                        value = url,
                        onValueChange = { url = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("书源网址") },
                        placeholder = { Text("https://…") },
                        singleLine = true
                    )
                    // The button needs a non-blank URL and the value is trimmed before sending, so
                    // input that is only whitespace never reaches importFromUrl.
                    Button(onClick = { viewModel.importFromUrl(url.trim()) }, enabled = !loading && url.isNotBlank()) {
                        Text("下载并导入")
                    }
                }
                1 -> {
                    OutlinedTextField(
                        value = text,
                        onValueChange = { text = it },
                        modifier = Modifier.fillMaxWidth().height(240.dp),
                        label = { Text("源内容") },
                        placeholder = { Text("粘贴 JSON / JS / 阅读书源（单个或列表），或书源网址") }
                    )
                    // Pasted text is passed without a name argument, so no file extension is
                    // available for format detection on this path.
                    Button(onClick = { viewModel.importSource(text) }, enabled = !loading && text.isNotBlank()) {
                        Text("导入")
                    }
                }
                else -> {
                    Text(
                        "选择 .json、.js 或 .txt 书源文件（.txt 可写书源网址）",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Button(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !loading) {
                        Text("选择文件")
                    }
                }
            }
            // 下载时显示进度条与百分比，其余耗时操作显示转圈
            val progress = downloadProgress
            // The bar needs both downloading and a non-null progress; for example, progress 0.375
            // shows "37%" because toInt truncates 37.5.
            if (downloading && progress != null) {
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
                Text("已下载 ${(progress * 100).toInt()}%", style = MaterialTheme.typography.bodySmall)
            } else if (loading) {
                CircularProgressIndicator()
            }
            // A message containing 失败 ("failed") is drawn in the error color, and any other
            // message in the primary color.
            message?.let {
                Text(
                    it,
                    color = if (it.contains("失败")) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

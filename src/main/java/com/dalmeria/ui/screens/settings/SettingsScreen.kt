package com.dalmeria.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.core.version.AppVersion
import com.dalmeria.ui.theme.ReaderBackgrounds

/**
 * 设置：主题模式、阅读默认字号与背景、漫画翻页方式、搜索并发数；缓存管理与更新日志入口；版本号。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    onOpenCacheManage: () -> Unit,
    onOpenChangelog: () -> Unit
) {
    val themeMode by viewModel.darkThemeMode.collectAsState()
    val fontSize by viewModel.novelFontSize.collectAsState()
    val bgIndex by viewModel.novelBgIndex.collectAsState()
    val comicPageMode by viewModel.comicPageMode.collectAsState()
    val concurrency by viewModel.searchConcurrency.collectAsState()
    val steps = ReaderBackgrounds.fontSizeSteps

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
        ) {
            Section("外观")
            // 0 浅色、1 深色、2 跟随系统，与 PreferencesManager 的 THEME_MODE_* 一致
            ChoiceRow("主题", listOf("浅色", "深色", "跟随系统"), themeMode, viewModel::setDarkThemeMode)

            Section("阅读")
            // 字号在 fontSizeSteps 中按档位增减，不在档位上的旧值从最接近的档位起步
            val step = steps.indexOfFirst { it >= fontSize }.let { if (it < 0) steps.lastIndex else it }
            SettingRow("默认字号") {
                TextButton(onClick = { viewModel.setNovelFontSize(steps[(step - 1).coerceAtLeast(0)]) }) { Text("A-") }
                Text("${fontSize.toInt()}")
                TextButton(onClick = { viewModel.setNovelFontSize(steps[(step + 1).coerceAtMost(steps.lastIndex)]) }) { Text("A+") }
            }
            SettingRow("默认背景") {
                ReaderBackgrounds.dayColors.forEachIndexed { i, c ->
                    Box(
                        Modifier
                            .padding(horizontal = 3.dp)
                            .size(28.dp)
                            .border(2.dp, if (i == bgIndex) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline, CircleShape)
                            .background(c.background, CircleShape)
                            .clickable { viewModel.setNovelBgIndex(i) }
                    )
                }
            }
            ChoiceRow("漫画翻页", listOf("上下滚动", "左右翻页"), comicPageMode, viewModel::setComicPageMode)

            Section("搜索")
            SettingRow("搜索并发数") {
                TextButton(onClick = { viewModel.setSearchConcurrency(concurrency - 1) }, enabled = concurrency > 1) { Text("-") }
                Text("$concurrency")
                TextButton(onClick = { viewModel.setSearchConcurrency(concurrency + 1) }, enabled = concurrency < PreferencesManager.MAX_SEARCH_CONCURRENCY) { Text("+") }
            }

            Section("存储")
            LinkRow("缓存管理", onOpenCacheManage)

            Section("关于")
            LinkRow("更新日志", onOpenChangelog)
            SettingRow("当前版本") { Text("v${AppVersion.CURRENT_VERSION}") }
        }
    }
}

@Composable
private fun Section(title: String) {
    HorizontalDivider()
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary
    )
}

@Composable
private fun SettingRow(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Row(
        modifier = modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        content()
    }
}

@Composable
private fun ChoiceRow(label: String, options: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    SettingRow(label) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEachIndexed { i, name ->
                FilterChip(selected = selected == i, onClick = { onSelect(i) }, label = { Text(name) })
            }
        }
    }
}

@Composable
private fun LinkRow(label: String, onClick: () -> Unit) {
    SettingRow(label, Modifier.clickable(onClick = onClick)) {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null)
    }
}

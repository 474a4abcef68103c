/*
 * Renders the source management screen in Compose. It collects the view model's sources, message,
 * test results and in-progress ids, then narrows the list through a chain of remembered steps:
 * keyword, then type, then category, then sort. The result, displayedSources, is what every count,
 * bulk action, card and table row uses. Screen state lives in remember'd holders inside
 * SourceManageScreen: keyword, filters, sort order, view mode and selection. Several of these
 * holders are handed whole to the top bar, so it can read and change them. observe() starts once
 * on entry, and each non-null message is shown as a snackbar before consumeMessage() is called.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sort
import androidx.compose.material.icons.filled.TableRows
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType

/** 源管理屏幕 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SourceManageScreen(
    viewModel: SourceManageViewModel,
    onImport: () -> Unit,
    onBack: () -> Unit
) {
    // The State object is kept alongside the delegated value so the holder itself can go to the
    // top bar content, while sources reads the current list here.
    val sourcesState = viewModel.sources.collectAsState()
    val sources by sourcesState
    val message by viewModel.message.collectAsState()
    // Remembered so it survives recomposition; the message effect and SnackbarHost share this one
    // instance.
    val snackbarHostState = remember { SnackbarHostState() }

    // 搜索关键词
    val searchKeywordState = remember { mutableStateOf("") }
    // The holder is kept so ClearSearchButton can receive it. The keyword filter reads
    // searchKeyword and reruns whenever it changes.
    var searchKeyword by searchKeywordState
    // 类型过滤
    var selectedType by remember { mutableStateOf<SourceType?>(null) }
    // 分类过滤（null = 全部）
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    // 排序方式
    val sortOrderState = remember { mutableStateOf(SourceSortOrder.DEFAULT) }
    // sortOrderState is passed to the top bar. A change made there recomputes displayedSources,
    // because sortOrder is one of that remember's keys.
    val sortOrder by sortOrderState
    // 表格/卡片视图切换
    val tableViewState = remember { mutableStateOf(false) }
    // Only switches how displayedSources is drawn; filters and sort apply the same way to both
    // views.
    val tableView by tableViewState
    //排序菜单展开状态
    val sortMenuOpenState = remember { mutableStateOf(false) }
    // 批量选择模式
    val selectionModeState = remember { mutableStateOf(false) }
    val selectionMode by selectionModeState
    // A snapshot list, so adding or removing an id recomposes the cards that read it. It is shared
    // by the cards' actions and the top bar, and nothing in this function clears it.
    val selectedIds = remember { mutableStateListOf<String>() }

    // Keyed on Unit, so observe() runs once per entry into composition, not on each recomposition;
    // the coroutine is cancelled when the screen leaves.
    LaunchedEffect(Unit) {
        viewModel.observe()
    }
    // showSnackbar suspends until the snackbar is dismissed or times out, so consumeMessage() runs
    // only after that. If message changes first, this effect is cancelled and restarted with the
    // new value, and the earlier consumeMessage() call never happens. A null message does nothing.
    LaunchedEffect(message) {
        message?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeMessage()
        }
    }

    // 按搜索关键词过滤
    val keywordFiltered = remember(sources, searchKeyword) {
        // The keyword is trimmed, so a query of only spaces counts as empty and returns sources
        // unchanged, and "  abc " matches the same as "abc".
        val kw = searchKeyword.trim()
        if (kw.isEmpty()) sources
        else sources.filter {
            // A source passes when any one of name, author or desc contains the keyword, ignoring
            // case; "foo" matches a source whose author is "FooBar".
            it.name.contains(kw, ignoreCase = true) ||
                it.author.contains(kw, ignoreCase = true) ||
                it.desc.contains(kw, ignoreCase = true)
        }
    }
    // 按主类型过滤
    val typeFiltered = remember(keywordFiltered, selectedType) {
        // A null type means no type filter; otherwise only sources whose type equals the chosen
        // one remain.
        if (selectedType == null) keywordFiltered
        else keywordFiltered.filter { it.type == selectedType }
    }
    // 按分类分组并排序
    val grouped = remember(typeFiltered) { viewModel.groupByCategory(typeFiltered) }
    // Both grouped and categories are built from the type-filtered list. So the category chips and
    // their counts follow the keyword and type filters, but not the category choice itself.
    val categories = remember(typeFiltered) { viewModel.sortedCategories(typeFiltered) }
    // 按分类过滤
    val categoryFiltered = remember(typeFiltered, selectedCategory) {
        // If the selected category has no entry in grouped, the result is an empty list, not all
        // sources. This happens, for example, after the keyword removes every source in that
        // category. selectedCategory stays set until another chip is picked.
        if (selectedCategory == null) typeFiltered
        else grouped[selectedCategory] ?: emptyList()
    }
    // 排序
    val displayedSources = remember(categoryFiltered, sortOrder) {
        // Last step of the chain. Every count and bulk action below works on this filtered, sorted
        // list, not on sources.
        viewModel.sortSources(categoryFiltered, sortOrder)
    }

    Scaffold(
        topBar = {
            SourceManageTopBarContent(
                selectedIds = selectedIds,
                selectionMode = selectionModeState,
                sources = sourcesState,
                onBack = onBack,
                displayedSources = displayedSources,
                viewModel = viewModel,
                sortMenuOpen = sortMenuOpenState,
                sortOrder = sortOrderState,
                tableView = tableViewState
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (!selectionMode) {
                // Shown only when selection mode is off.
                ExtendedFloatingActionButton(
                    onClick = onImport,
                    icon = { Text("➕") },
                    text = { Text("导入源") }
                )
            }
        }
    ) { padding ->
        if (sources.isEmpty()) {
            // The empty state tests the unfiltered sources. When filters alone leave nothing, the
            // search bar, chips and toolbars remain and only the list area is empty.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "还没有导入任何源",
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "点击右下角「导入源」按钮\n导入 JSON 或 JS 格式的小说/漫画/视频源",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(padding)) {
                // 搜索栏
                OutlinedTextField(
                    value = searchKeyword,
                    onValueChange = { searchKeyword = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { Text("🔍 搜索源名称、作者、描述") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    // Clearing the text also removes the keyword filter, since filtering reads
                    // searchKeyword directly. Called, not passed: the class is no composable lambda
                    // at run time.
                    trailingIcon = { ClearSearchButton(searchKeywordState)() },
                    singleLine = true
                )

                // 类型过滤栏（全部 / 小说 / 漫画 / 视频）
                TypeFilterBar(
                    selected = selectedType,
                    onSelect = { selectedType = it }
                )

                // 分类过滤栏
                CategoryFilterBar(
                    categories = categories,
                    counts = grouped.mapValues { it.value.size },
                    selected = selectedCategory,
                    onSelect = { selectedCategory = it }
                )

                // 计数 + 管理按钮工具栏
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Counts only displayedSources. With 3 of 5 shown sources enabled it reads "启用
                    // 3 / 5", whatever the hidden sources hold.
                    val enabledCount = displayedSources.count { it.enabled }
                    Text(
                        "启用 $enabledCount / ${displayedSources.size}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Bulk enable and disable receive displayedSources, so sources hidden by
                    // keyword, type or category are left untouched.
                    TextButton(onClick = { viewModel.setAllEnabled(displayedSources, true) }) {
                        Text("全部启用")
                    }
                    TextButton(onClick = { viewModel.setAllEnabled(displayedSources, false) }) {
                        Text("全部禁用")
                    }
                }
                // testResults maps a source id to true (usable) or false (failed); testing holds
                // the ids still being checked.
                val testResults by viewModel.testResults.collectAsState()
                val testing by viewModel.testing.collectAsState()
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Counts every false entry in testResults, not just displayed ones; {a: true,
                    // b: false, c: false} gives 2.
                    val failedCount = testResults.count { !it.value }
                    Text(
                        when {
                            // Branch order matters: a running check wins over old results, then
                            // "no results", then "all passed". With testing = {x, y} the text
                            // shows 剩余 2 whatever testResults holds.
                            testing.isNotEmpty() -> "正在检测…（剩余 ${testing.size}）"
                            testResults.isEmpty() -> "尚未检测源可用性"
                            failedCount == 0 -> "检测完成：全部可用"
                            else -> "检测到 $failedCount 个疑似失效"
                        },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Checks only the displayed sources, and is disabled while any check is still
                    // running.
                    TextButton(
                        onClick = { viewModel.testSources(displayedSources) },
                        enabled = testing.isEmpty()
                    ) { Text("检测可用性") }
                    // Enabled only when at least one result is false and nothing is being checked.
                    TextButton(
                        onClick = { viewModel.disableFailedSources() },
                        enabled = failedCount > 0 && testing.isEmpty()
                    ) { Text("禁用失效") }
                }

                // The table view has no selection mode; its rows take neither long presses nor
                // selection actions.
                if (tableView) {
                    // 表格视图
                    SourceTableView(
                        sources = displayedSources,
                        testResults = testResults,
                        testing = testing,
                        onToggle = viewModel::toggleEnabled,
                        onDelete = viewModel::deleteSource
                    )
                } else {
                    // 卡片视图
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Keys come from source ids. LazyColumn requires keys to be unique within
                        // the list, so two sources sharing an id fail here. Stable keys also keep
                        // each item's state with its source when the sort order changes.
                        items(
                            count = displayedSources.size,
                            key = SourceManageItemKeyAt({ it.id }, displayedSources),
                            contentType = SourceManageItemContentTypeAt(SourceManageDefaultContentType, displayedSources)
                        ) { index ->
                            val source = displayedSources[index]
                            // A linear search over selectedIds, run for each composed card.
                            val isSelected = selectedIds.contains(source.id)
                            SourceCard(
                                source = source,
                                onToggle = SourceEnabledToggle(viewModel, source),
                                onDelete = SourceDeleteAction(viewModel, source),
                                selectionMode = selectionMode,
                                selected = isSelected,
                                testStatus = when {
                                    // testing is checked first, so a source being rechecked shows
                                    // TESTING rather than its earlier result. Having no entry at
                                    // all gives UNKNOWN, which draws no badge.
                                    source.id in testing -> SourceTestStatus.TESTING
                                    testResults[source.id] == true -> SourceTestStatus.OK
                                    testResults[source.id] == false -> SourceTestStatus.FAILED
                                    else -> SourceTestStatus.UNKNOWN
                                },
                                onLongClick = EnterSelectionModeAction(selectedIds, source, selectionModeState),
                                onSelectToggle = ToggleSourceSelectionAction(selectedIds, source)
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── 表格视图 ────────────────────────────────────────────────────

@Composable
private fun SourceTableView(
    sources: List<SourceInfo>,
    testResults: Map<String, Boolean> = emptyMap(),
    testing: Set<String> = emptySet(),
    onToggle: (SourceInfo) -> Unit,
    onDelete: (SourceInfo) -> Unit
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // 表头
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // These weights (2, 0.8, 1, 0.9, 0.8) must stay equal to the row weights below so each
            // title sits over its column.
            TableCell("名称", weight = 2f)
            TableCell("类型", weight = 0.8f)
            TableCell("状态", weight = 1f)
            TableCell("启用", weight = 0.9f)
            TableCell("操作", weight = 0.8f)
        }
        HorizontalDivider()
        // 表格行
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Same id-key rule as the card list: ids must be unique within sources.
            items(
                count = sources.size,
                key = SourceTableItemKeyAt({ it.id }, sources),
                contentType = SourceTableItemContentTypeAt(SourceTableDefaultContentType, sources)
            ) { index ->
                val source = sources[index]
                // Same precedence as the card list: an ongoing check beats an earlier result.
                val status = when {
                    source.id in testing -> SourceTestStatus.TESTING
                    testResults[source.id] == true -> SourceTestStatus.OK
                    testResults[source.id] == false -> SourceTestStatus.FAILED
                    else -> SourceTestStatus.UNKNOWN
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // 名称
                    Column(modifier = Modifier.weight(2f)) {
                        Text(
                            text = source.name,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // The second line appears only for non-blank categories; a whitespace-only
                        // category adds nothing.
                        if (source.category.isNotBlank()) {
                            Text(
                                text = source.category,
                                color = MaterialTheme.colorScheme.tertiary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                    // 类型
                    TableCell(text = source.type.label(), weight = 0.8f)
                    // 状态（检测结果徽标）
                    Box(modifier = Modifier.weight(1f)) {
                        // SourceTestBadge draws nothing for UNKNOWN, so the table shows a dash
                        // here to keep the cell from looking blank.
                        if (status == SourceTestStatus.UNKNOWN) {
                            Text("—", style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else {
                            SourceTestBadge(status = status)
                        }
                    }
                    // 启用开关
                    Box(modifier = Modifier.weight(0.9f)) {
                        // Modifier.scale only affects drawing; the switch still takes its full
                        // layout size inside the 0.9-weight cell.
                        Switch(
                            checked = source.enabled,
                            onCheckedChange = SourceToggleHandler(onToggle, source),
                            modifier = Modifier.scale(0.8f)
                        )
                    }
                    // 删除按钮
                    Box(modifier = Modifier.weight(0.8f)) {
                        TextButton(onClick = SourceDeleteAction(onDelete, source)) {
                            Text("删除")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }
}

/**
 * A RowScope extension because Modifier.weight is only available inside a Row; the text is cut to
 * one ellipsized line.
 */
@Composable
private fun RowScope.TableCell(
    text: String,
    weight: Float
) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.weight(weight),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** 类型简写标签 */
private fun SourceType.label(): String = when (this) {
    // This when has no else branch, so adding a SourceType member stops compilation here and in
    // TypeBadge until both are updated.
    SourceType.NOVEL -> "小说"
    SourceType.COMIC -> "漫画"
    SourceType.VIDEO -> "视频"
}

@Composable
private fun TypeFilterBar(
    selected: SourceType?,
    onSelect: (SourceType?) -> Unit
) {
    // Pairs each type with its chip label; the null type is the "全部" option.
    data class TypeOption(val type: SourceType?, val label: String)

    // Rebuilt on every composition. A new SourceType member has to be added here by hand, since
    // nothing derives this list from the enum.
    val types = listOf(
        TypeOption(null, "全部"),
        TypeOption(SourceType.NOVEL, "小说"),
        TypeOption(SourceType.COMIC, "漫画"),
        TypeOption(SourceType.VIDEO, "视频")
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        /**
         * Exactly one chip shows as selected, because selected == opt.type compares null against
         * the "全部" option's null type.
         */
        types.forEach { opt ->
            FilterChip(
                selected = selected == opt.type,
                onClick = { onSelect(opt.type) },
                label = { Text(opt.label) }
            )
        }
    }
}

@Composable
private fun CategoryFilterBar(
    categories: List<String>,
    counts: Map<String, Int>,
    selected: String?,
    onSelect: (String?) -> Unit
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // A fixed first item that selects null, which the screen treats as "no category filter".
        item {
            // The total is the sum of counts; {A: 3, B: 2} shows "ALL (5)".
            FilterChip(
                selected = selected == null,
                onClick = { onSelect(null) },
                label = {
                    val total = counts.values.sum()
                    Text("ALL ($total)")
                }
            )
        }
        // Categories keep the order they are given in, with counts looked up by name; a category
        // missing from counts shows 0.
        items(categories) { cat ->
            val count = counts[cat] ?: 0
            FilterChip(
                selected = selected == cat,
                onClick = { onSelect(cat) },
                label = { Text("$cat ($count)") }
            )
        }
    }
}

/**
 * 测试状态徽标。
 *
 * - [SourceTestStatus.OK] 绿色"可用"
 * - [SourceTestStatus.FAILED] 红色"疑似失效"
 * - [SourceTestStatus.TESTING] 显示为"检测中"，[SourceTestStatus.UNKNOWN] 不显示
 */
@Composable
private fun SourceTestBadge(status: SourceTestStatus) {
    // For UNKNOWN, the when returns from the whole composable before any Text is emitted. Callers
    // may therefore pass any status, and the table checks UNKNOWN itself to draw its dash.
    val (text, color) = when (status) {
        SourceTestStatus.TESTING -> "检测中" to MaterialTheme.colorScheme.onSurfaceVariant
        SourceTestStatus.OK -> "可用" to Color(0xFF2E7D32)  // 深绿
        SourceTestStatus.FAILED -> "疑似失效" to MaterialTheme.colorScheme.error
        SourceTestStatus.UNKNOWN -> return  // 未测试不显示徽标
    }
    Text(text, color = color, style = MaterialTheme.typography.labelSmall)
}

/**
 * Every parameter after onDelete has a default, so without them the card is unselected, untested
 * and outside selection mode.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SourceCard(
    source: SourceInfo,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
    selectionMode: Boolean = false,
    selected: Boolean = false,
    testStatus: SourceTestStatus = SourceTestStatus.UNKNOWN,
    onLongClick: () -> Unit = {},
    onSelectToggle: () -> Unit = {}
) {
    // Click handling depends on the mode. In selection mode a tap toggles selection. Otherwise a
    // tap does nothing and a long press calls onLongClick, which the screen uses to enter
    // selection mode.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (selectionMode) {
                    Modifier.clickable(onClick = onSelectToggle)
                } else {
                    Modifier.combinedClickable(
                        onClick = {},
                        onLongClick = onLongClick
                    )
                }
            ),
        colors = if (selected) {
            // Selected cards use primaryContainer; all others get the default card colors.
            CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.primaryContainer
            )
        } else {
            CardDefaults.cardColors()
        }
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 选择模式下显示 Checkbox
            if (selectionMode) {
                // The new checked value is ignored and onSelectToggle is called, so the box's
                // state always comes from selected.
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onSelectToggle() }
                )
                Spacer(Modifier.width(4.dp))
            }

            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = source.name,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(8.dp))
                    TypeBadge(source.type)
                    if (source.category.isNotBlank()) {
                        Spacer(Modifier.width(6.dp))
                        CategoryBadge(source.category)
                    }
                    // Untested cards get neither the spacer nor the badge, so no extra gap appears
                    // after the type and category.
                    if (testStatus != SourceTestStatus.UNKNOWN) {
                        Spacer(Modifier.width(6.dp))
                        SourceTestBadge(testStatus)
                    }
                }
                Spacer(Modifier.height(4.dp))
                // Builds "<format> · v<version> · <author>", dropping the author part and its
                // separator when author is empty.
                Text(
                    text = "${source.format.name} · v${source.version}" +
                        if (source.author.isNotEmpty()) " · ${source.author}" else "",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // desc gets its own line only when non-empty, cut to one ellipsized line.
                if (source.desc.isNotEmpty()) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = source.desc,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The switch and delete button are hidden in selection mode, so taps on the card there
            // only change the selection.
            if (!selectionMode) {
                Switch(
                    checked = source.enabled,
                    onCheckedChange = { onToggle() }
                )
                // onDelete is called directly; this card has no confirmation step.
                TextButton(onClick = onDelete) {
                    Text("删除")
                }
            }
        }
    }
}

@Composable
private fun TypeBadge(type: SourceType) {
    // Same mapping as SourceType.label(); both must be kept in step.
    val text = when (type) {
        SourceType.NOVEL -> "小说"
        SourceType.COMIC -> "漫画"
        SourceType.VIDEO -> "视频"
    }
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelSmall
    )
}

@Composable
private fun CategoryBadge(category: String) {
    // Uses the same tertiary color as the category line in the table view.
    Text(
        text = category,
        color = MaterialTheme.colorScheme.tertiary,
        style = MaterialTheme.typography.labelSmall
    )
}

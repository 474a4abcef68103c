/*
 * Builds the reader's overlay UI on top of DalmeRiaViewModel. ReaderMenu holds a chapter slider, a
 * tab row switching between the directory, appearance and settings panels, and a change-source
 * entry. ChangeSourcePanel lists alternative sources, and CopyPanel copies chapter text. Every
 * control reads a StateFlow from the view model and writes back through one of its setters.
 * SliderRow holds the only local state, the value being dragged, and commits it once when the drag
 * ends.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.theme.ReaderBackgrounds.ReaderColor
import kotlin.math.roundToInt

/** 阅读菜单：章节进度滑块 + 目录 / 界面 / 设置三面板，以及换源入口 */
@Composable
internal fun ReaderMenu(viewModel: DalmeRiaViewModel, colors: ReaderColor, palette: List<ReaderColor>) {
    val tab by viewModel.menuTab.collectAsState()
    val chapters by viewModel.chapters.collectAsState()
    val currentIndex by viewModel.currentChapterIndex.collectAsState()
    // Finds the current chapter's position in the chapters list by matching chapter.index, rather
    // than assuming the two are equal. For example, indices [10, 11, 12] with current 11 give
    // position 1. If nothing matches, -1 is clamped to 0.
    val position = chapters.indexOfFirst { it.index == currentIndex }.coerceAtLeast(0)
    // 菜单空白处的点击留在菜单里，不落到下面收起菜单的遮罩上
    Column(Modifier.fillMaxWidth().background(colors.background).pointerInput(Unit) {}.padding(horizontal = 12.dp)) {
        // Needs at least two chapters, because with one the range would collapse to 0f..0f.
        if (chapters.size > 1) {
            // The label shows a 1-based position, so value 4.0 with 20 chapters reads 5/20. On
            // release, the rounded list position is passed to switchChapter, not a chapter.index,
            // which is the same kind of value the directory tab passes.
            SliderRow("章节", position.toFloat(), 0f..(chapters.size - 1).toFloat(), colors, { "${it.roundToInt() + 1}/${chapters.size}" }) {
                viewModel.switchChapter(it.roundToInt())
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // Button i sets menuTab i: 0 is the directory, 1 appearance and 2 settings. The
            // selected button is shown in bold.
            listOf("目录", "界面", "设置").forEachIndexed { i, name ->
                TextButton(onClick = { viewModel.setMenuTab(i) }) {
                    Text(name, color = colors.text, fontWeight = if (tab == i) FontWeight.Bold else FontWeight.Normal)
                }
            }
            TextButton(onClick = viewModel::openChangeSource) { Text("换源", color = colors.text) }
        }
        // Caps the panel area at 320dp; the directory list and the settings column scroll inside
        // it.
        Box(Modifier.heightIn(max = 320.dp)) {
            // Any tab value other than 0 or 1 falls through to the settings panel.
            when (tab) {
                0 -> {
                    val cached by viewModel.cachedIndices.collectAsState()
                    // Starts scrolled three rows above the current chapter, so position 10 starts
                    // at row 7, and positions 0 to 3 start at the top. The state is remembered
                    // without keys, so this start index applies only when the list is first
                    // created.
                    LazyColumn(state = rememberLazyListState((position - 3).coerceAtLeast(0))) {
                        // A tap switches to list position i and then closes the menu.
                        itemsIndexed(chapters) { i, ch ->
                            Row(Modifier.fillMaxWidth().clickable { viewModel.switchChapter(i); viewModel.toggleMenu() }.padding(vertical = 10.dp)) {
                                Text(ch.title, Modifier.weight(1f), color = if (ch.index == currentIndex) MaterialTheme.colorScheme.primary else colors.text, maxLines = 1)
                                // cachedIndices is checked against chapter.index, not the list
                                // position.
                                if (ch.index in cached) Text("已缓存", color = colors.text.copy(alpha = 0.6f), fontSize = 12.sp)
                            }
                        }
                    }
                }
                1 -> AppearancePanel(viewModel, colors, palette)
                else -> SettingsPanel(viewModel, colors)
            }
        }
    }
}

/** 界面：字号、背景色（当前日 / 夜模式的配色）、夜间模式 */
@Composable
private fun AppearancePanel(viewModel: DalmeRiaViewModel, colors: ReaderColor, palette: List<ReaderColor>) {
    val fontSize by viewModel.fontSize.collectAsState()
    val bgIndex by viewModel.bgIndex.collectAsState()
    val night by viewModel.nightMode.collectAsState()
    Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("字号", color = colors.text, modifier = Modifier.weight(1f))
            TextButton(onClick = viewModel::decreaseFontSize) { Text("A-", color = colors.text) }
            // The font size is shown rounded to a whole number; the step and limits of A- and A+
            // are left to the view model.
            Text("${fontSize.roundToInt()}", color = colors.text)
            TextButton(onClick = viewModel::increaseFontSize) { Text("A+", color = colors.text) }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("背景", color = colors.text, modifier = Modifier.weight(1f))
            // The stored bgIndex is clamped into the palette's range before comparing. An index
            // left over from a longer palette, such as 7 with five colours, highlights the last
            // swatch with the thicker 2dp border.
            palette.forEachIndexed { i, c ->
                Box(
                    Modifier.size(32.dp).background(c.background, CircleShape)
                        .border(if (i == bgIndex.coerceIn(0, palette.lastIndex)) 2.dp else 1.dp, colors.text.copy(alpha = 0.6f), CircleShape)
                        .clickable { viewModel.setBackground(i) },
                )
            }
        }
        // The switch's new value is ignored; it just calls toggleNightMode.
        SwitchRow("夜间模式", night, colors) { viewModel.toggleNightMode() }
    }
}

/** 设置：翻页方式与动画、隐藏栏、行距 / 段距 / 页边距、自动翻页、音量键翻页、缓存本章 */
@Composable
private fun SettingsPanel(viewModel: DalmeRiaViewModel, colors: ReaderColor) {
    val autoPage by viewModel.autoPage.collectAsState()
    Column(Modifier.verticalScroll(rememberScrollState()).padding(vertical = 8.dp)) {
        // Options are chosen by position: setPageMode receives the index of the tapped label, such
        // as 1 for 翻页, and the stored int decides which label is bold.
        ChoiceRow("翻页方式", listOf("滚动", "翻页"), viewModel.pageMode.collectAsState().value, colors, viewModel::setPageMode)
        ChoiceRow("翻页动画", listOf("无", "滑动", "覆盖", "仿真"), viewModel.pageAnim.collectAsState().value, colors, viewModel::setPageAnim)
        SwitchRow("隐藏顶栏", viewModel.hideTopBar.collectAsState().value, colors, viewModel::setHideTopBar)
        SwitchRow("隐藏底栏", viewModel.hideBottomBar.collectAsState().value, colors, viewModel::setHideBottomBar)
        SwitchRow("隐藏章节标题", viewModel.hideChapterTitle.collectAsState().value, colors, viewModel::setHideChapterTitle)
        // Line height is committed unrounded, while its label rounds to one decimal. The two
        // spacing sliders below round to whole numbers before committing, so 12.6 becomes 13f.
        SliderRow("行距", viewModel.lineHeight.collectAsState().value, 1.2f..2.4f, colors, { "%.1f".format(it) }, viewModel::setLineHeight)
        SliderRow("段距", viewModel.paragraphSpacing.collectAsState().value, 0f..24f, colors, { "${it.roundToInt()}" }) { viewModel.setParagraphSpacing(it.roundToInt().toFloat()) }
        SliderRow("页边距", viewModel.sidePadding.collectAsState().value, 8f..40f, colors, { "${it.roundToInt()}" }) { viewModel.setSidePadding(it.roundToInt().toFloat()) }
        SwitchRow("自动翻页", autoPage, colors, viewModel::setAutoPage)
        // The interval slider appears only while auto page is on; its 5 to 120 second value is
        // rounded to an Int.
        if (autoPage) {
            SliderRow("翻页间隔（秒）", viewModel.autoPageInterval.collectAsState().value.toFloat(), 5f..120f, colors, { "${it.roundToInt()}" }) {
                viewModel.setAutoPageInterval(it.roundToInt())
            }
        }
        SwitchRow("音量键翻页", viewModel.volumePage.collectAsState().value, colors, viewModel::setVolumePage)
        TextButton(onClick = viewModel::cacheCurrentChapter) { Text("缓存本章", color = colors.text) }
    }
}

@Composable
private fun ChoiceRow(label: String, options: List<String>, selected: Int, colors: ReaderColor, onSelect: (Int) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.text, modifier = Modifier.weight(1f))
        options.forEachIndexed { i, name ->
            TextButton(onClick = { onSelect(i) }) {
                // If selected matches no option, no label is bold.
                Text(name, color = colors.text, fontWeight = if (i == selected) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, colors: ReaderColor, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = colors.text, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 拖动时只改本地值，松手才写入设置 */
@Composable
private fun SliderRow(
    label: String, value: Float, range: ClosedFloatingPointRange<Float>, colors: ReaderColor, format: (Float) -> String,
    onDone: (Float) -> Unit,
) {
    // remember is keyed on value, so when the committed setting changes, the local copy is
    // replaced by it. During a drag only v moves, and onDone is called once, from
    // onValueChangeFinished.
    var v by remember(value) { mutableFloatStateOf(value) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("$label ${format(v)}", color = colors.text, fontSize = 13.sp, modifier = Modifier.weight(0.35f))
        Slider(value = v, onValueChange = { v = it }, valueRange = range, onValueChangeFinished = { onDone(v) }, modifier = Modifier.weight(0.65f))
    }
}

/** 换源面板：按书名搜索的候选源，可只看同作者，点击即切换到该源的同名章节 */
@Composable
internal fun ChangeSourcePanel(viewModel: DalmeRiaViewModel) {
    val candidates by viewModel.changeSourceCandidates.collectAsState()
    val loading by viewModel.changeSourceLoading.collectAsState()
    val error by viewModel.changeSourceError.collectAsState()
    val sameAuthorOnly by viewModel.sameAuthorOnly.collectAsState()
    // Each helper is rebuilt only when its key changes: onSameAuthor per view model and keyOf per
    // candidate list.
    val onSameAuthor = remember(viewModel) { ChangeSourcePanelSameAuthorOnlyRef(viewModel) }
    val keyOf = remember(candidates) {
        ChangeSourcePanelItemsKeySelector({ (it as MediaItem).let { c -> "${c.sourceId}|${c.id}" } }, candidates)
    }
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("换源", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = viewModel::closeChangeSource) { Text("关闭") }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("仅同作者", modifier = Modifier.weight(1f))
                Switch(checked = sameAuthorOnly, onCheckedChange = { onSameAuthor(it) })
            }
            // The loading indicator, the error text and the empty message are independent.
            // 没有找到其他书源 shows only when nothing is loading, there is no error and there are no
            // candidates.
            if (loading) CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally).padding(16.dp))
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (!loading && error == null && candidates.isEmpty()) Text("没有找到其他书源", Modifier.padding(vertical = 16.dp))
            LazyColumn {
                // When keyOf returns null, the index itself is used as the key.
                items(
                    count = candidates.size,
                    key = { keyOf(it) ?: it },
                    contentType = ChangeSourcePanelItemsContentType(ChangeSourcePanelDefaultContentType.INSTANCE, candidates),
                ) { i ->
                    val cand = candidates[i]
                    Column(Modifier.fillMaxWidth().clickable(onClick = ChangeSourcePanelSwitchSource(viewModel, cand)).padding(vertical = 10.dp)) {
                        Text(cand.title, fontWeight = FontWeight.Bold)
                        // Joins the author and a non-blank source name with " · ", leaving out a
                        // null author or a blank source name. With an author and a blank source
                        // name, only the author is shown.
                        Text(listOfNotNull(cand.author, cand.sourceName.ifBlank { null }).joinToString(" · "), fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/** 长按复制面板：复制本章正文，或章节标题加正文 */
@Composable
internal fun CopyPanel(title: String, content: String, onDismiss: () -> Unit, onCopied: (String) -> Unit) {
    val clipboard = LocalClipboardManager.current
    // Each copy writes to the clipboard, reports 已复制到剪贴板 through onCopied and then closes the
    // dialog, in that order.
    val copy = { text: String -> clipboard.setText(AnnotatedString(text)); onCopied("已复制到剪贴板"); onDismiss() }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("复制") },
        text = {
            Column {
                TextButton(onClick = { copy(content) }) { Text("复制本章") }
                // The title and body are separated by a single newline.
                TextButton(onClick = { copy("$title\n$content") }) { Text("复制标题和正文") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消", color = Color.Gray) } },
    )
}

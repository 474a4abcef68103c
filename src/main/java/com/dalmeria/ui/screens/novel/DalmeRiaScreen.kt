/*
 * Draws the novel reader screen. It collects the view model's flows for text, loading, error,
 * chapter, colours, layout settings and menu flags, then shows one of four things: a spinner, an
 * error panel with retry and change-source, a scroll reader or a page reader. The top bar, menu,
 * bottom bar, change-source panel, copy panel and a short feedback message are layered on top.
 * While composed, the screen registers its view model on the hosting MainActivity. Both readers
 * are recreated per chapter, report progress text upward, and turn pages when the view model's
 * pageTurn flow emits. awaitScrollTap turns raw pointer events into tap zones for scroll mode.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.ui.theme.ReaderBackgrounds
import com.dalmeria.ui.theme.ReaderBackgrounds.ReaderColor
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/** 正文排版参数：字号、行距倍数、段距、左右页边距、是否隐藏章节标题 */
private data class ReaderLayout(
    val fontSize: Float, val lineHeight: Float, val paragraphSpacing: Float, val sidePadding: Float, val hideTitle: Boolean,
)

/**
 * 小说阅读页：滚动 / 翻页两种模式，顶栏、底栏、菜单（目录 / 界面 / 设置 / 换源）、长按复制面板。
 * 阅读期间向 MainActivity 登记 view model，供音量键翻页。
 */
@Composable
fun DalmeRiaScreen(
    viewModel: DalmeRiaViewModel,
    target: MediaItem,
    chapters: List<ChapterItem>,
    startChapter: ChapterItem,
    onBack: () -> Unit,
) {
    /**
     * The key is only viewModel, so a new target, chapters or startChapter passed to the same view
     * model does not call init again.
     */
    LaunchedEffect(viewModel) { viewModel.init(target, chapters, startChapter) }
    /**
     * The as? cast gives null when the context is not a MainActivity, and then no registration or
     * cleanup happens.
     */
    val activity = LocalContext.current as? MainActivity
    DisposableEffect(activity, viewModel) {
        activity?.readerViewModel = viewModel
        // The identity check means that if a newer screen has already put its own view model in
        // the field, this screen's disposal does not clear it.
        onDispose { if (activity?.readerViewModel === viewModel) activity.readerViewModel = null }
    }
    val content by viewModel.content.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val chapterTitle by viewModel.chapterTitle.collectAsState()
    val chapterIndex by viewModel.currentChapterIndex.collectAsState()
    val chapterList by viewModel.chapters.collectAsState()
    val night by viewModel.nightMode.collectAsState()
    val bgIndex by viewModel.bgIndex.collectAsState()
    val pageMode by viewModel.pageMode.collectAsState()
    val showMenu by viewModel.showMenu.collectAsState()
    val hideTop by viewModel.hideTopBar.collectAsState()
    val hideBottom by viewModel.hideBottomBar.collectAsState()
    /**
     * Rebuilt on every recomposition, but as a data class it compares by value, so PageReader's
     * remember only repaginates when one of the five settings actually changes.
     */
    val layout = ReaderLayout(
        viewModel.fontSize.collectAsState().value, viewModel.lineHeight.collectAsState().value,
        viewModel.paragraphSpacing.collectAsState().value, viewModel.sidePadding.collectAsState().value,
        viewModel.hideChapterTitle.collectAsState().value,
    )
    // 日间 5 种、夜间 4 种背景共用一个序号：超出当前模式的配色数时取最后一种
    val palette = if (night) ReaderBackgrounds.nightColors else ReaderBackgrounds.dayColors
    val colors = palette[bgIndex.coerceIn(0, palette.lastIndex)]
    /**
     * Filled by the active reader through onProgress, for example "25%" in scroll mode; it stays
     * empty until a reader reports.
     */
    var progress by remember { mutableStateOf("") }
    var copyOpen by remember { mutableStateOf(false) }
    val feedback = remember { mutableStateOf<String?>(null) }
    /**
     * Keyed on the message itself, so each new message restarts this effect; a null message does
     * nothing.
     */
    LaunchedEffect(feedback.value) { if (feedback.value != null) clearFeedbackAfterDelay(feedback) }
    /**
     * Falls back to startChapter while the list lacks the current index. In that case indexOf on
     * the top bar gives -1 + 1 = 0, shown as "第 0/N 章".
     */
    val current = chapterList.firstOrNull { it.index == chapterIndex } ?: startChapter
    /**
     * This lambda only opens the menu. Closing it on a tap is handled by the full-screen overlay
     * drawn while showMenu is true.
     */
    val openMenu = { if (!viewModel.showMenu.value) viewModel.toggleMenu() }

    Box(Modifier.fillMaxSize().background(colors.background)) {
        // Branch order matters: loading wins over error, and error wins over blank content, so old
        // text is not shown while a chapter loads.
        when {
            loading -> CircularProgressIndicator(Modifier.align(Alignment.Center), color = colors.text)
            error != null -> Column(
                Modifier.align(Alignment.Center).padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(error.orEmpty(), color = colors.text, textAlign = TextAlign.Center)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Retries `current`, which is startChapter when the chapter list does not
                    // contain the index.
                    Button(onClick = { viewModel.loadChapter(current) }) { Text("重试") }
                    Button(onClick = viewModel::openChangeSource) { Text("换源") }
                }
            }
            // Blank content draws no reader, but the bars, menu and panels below still render.
            content.isBlank() -> Unit
            // pageMode 1 pages and any other value scrolls. Keying on chapterIndex and content
            // throws away the old scroll or pager state, so each chapter restores its own saved
            // position.
            pageMode == 1 -> key(chapterIndex, content) {
                PageReader(viewModel, content, chapterTitle, chapterIndex, colors, layout, { progress = it }, openMenu) { copyOpen = true }
            }
            else -> key(chapterIndex, content) {
                ScrollReader(viewModel, content, chapterTitle, chapterIndex, colors, layout, { progress = it }, openMenu) { copyOpen = true }
            }
        }
        // 菜单打开时点正文任意处收起菜单
        if (showMenu) Box(Modifier.fillMaxSize().pointerInput(Unit) { awaitEachGesture { awaitFastTap(viewModel::toggleMenu) } })
        // The top bar is forced visible while the menu is open, even if the user hid it.
        if (!hideTop || showMenu) {
            ReaderTopBar(viewModel.currentTitle.collectAsState().value, chapterTitle, colors,
                chapterList.indexOf(current) + 1, chapterList.size, progress, viewModel.fromCache.collectAsState().value, onBack)
        }
        // Anchored to the bottom, so the menu stacks directly above the 48dp button row.
        Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            if (showMenu) ReaderMenu(viewModel, colors, palette)
            if (!hideBottom || showMenu) {
                Row(Modifier.fillMaxWidth().background(colors.background).height(48.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    TextButton(onClick = viewModel::prevChapter) { Text("上一章", color = colors.text) }
                    TextButton(onClick = viewModel::toggleMenu) { Text("菜单", color = colors.text) }
                    TextButton(onClick = viewModel::nextChapter) { Text("下一章", color = colors.text) }
                }
            }
        }
        // Drawn after the bars, so the change-source panel covers them.
        if (viewModel.changeSourceOpen.collectAsState().value) ChangeSourcePanel(viewModel)
        // The copy panel's callback writes a message into feedback, which starts the effect keyed
        // on it.
        if (copyOpen) CopyPanel(chapterTitle, content, { copyOpen = false }) { feedback.value = it }
        // Drawn last, so the message appears above every panel.
        feedback.value?.let {
            Text(it, color = Color.White, modifier = Modifier.align(Alignment.Center)
                .background(Color(0xCC000000), RoundedCornerShape(8.dp)).padding(horizontal = 16.dp, vertical = 8.dp))
        }
    }
}

/** 顶栏：书名、章节名、阅读进度（第 n/N 章 · 本章进度），正文来自缓存时显示「缓存」 */
@Composable
private fun BoxScope.ReaderTopBar(
    title: String, chapterTitle: String, colors: ReaderColor, chapterPos: Int, total: Int, progress: String,
    fromCache: Boolean, onBack: () -> Unit,
) {
    // The 48dp height equals the vertical padding the scroll reader keeps above and below its text
    // and the space the page reader deducts at each end.
    Row(
        Modifier.align(Alignment.TopCenter).fillMaxWidth().background(colors.background).height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.text) }
        Column(Modifier.weight(1f)) {
            Text(title, color = colors.text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // progress is whatever text the active reader last reported, so it is empty until
            // then.
            Text("$chapterTitle · 第 $chapterPos/$total 章 · $progress", color = colors.text.copy(alpha = 0.7f),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (fromCache) {
            Text("缓存", color = colors.text, fontSize = 11.sp, modifier = Modifier.padding(end = 12.dp)
                .border(1.dp, colors.text.copy(alpha = 0.5f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
        }
    }
}

/** 滚动模式：上半屏向上翻、下半屏向下翻、中间呼出菜单；滚到底部续读下一章 */
@Composable
private fun ScrollReader(
    viewModel: DalmeRiaViewModel, content: String, chapterTitle: String, chapterIndex: Int, colors: ReaderColor,
    layout: ReaderLayout, onProgress: (String) -> Unit, onCenter: () -> Unit, onLongPress: () -> Unit,
) {
    val scrollState = rememberScrollState()
    val scope = rememberCoroutineScope()
    // remember without a key reads the saved ratio once for this keyed reader; later changes to
    // initialTextPosition do not move this instance.
    val initialPosition = remember { viewModel.initialTextPosition.value }
    val next = viewModel::nextChapter
    LaunchedEffect(scrollState) {
        // 恢复上次位置（万分比），之后滚动停下 400ms 才记录
        val max = snapshotFlow { scrollState.maxValue }.first { it > 0 }
        // The ratio is in ten-thousandths. For example, 2500 with max 8000 gives 8000 × 0.25 =
        // 2000 px.
        scrollState.scrollTo((max * (initialPosition / 10000f)).toInt())
        // collectLatest cancels the pending reporter call whenever the offset changes, so together
        // with the reporter's wait only a settled offset is saved for this chapterIndex.
        snapshotFlow { scrollState.value }.collectLatest { v ->
            scrollNovelRatioReporter(v, scrollState) { viewModel.saveScrollRatio(chapterIndex, it) }
        }
    }
    LaunchedEffect(scrollState) {
        // Integer percent: value 1500 with max 6000 gives 25, shown as "25%". While max is 0 it
        // reports "0%".
        snapshotFlow { if (scrollState.maxValue > 0) scrollState.value * 100 / scrollState.maxValue else 0 }.collect { onProgress("$it%") }
    }
    // External page turns, such as volume keys, scroll this state, and the collector is given
    // nextChapter for use at the end.
    LaunchedEffect(scrollState) { viewModel.pageTurn.collect(ScrollNovelDirectionCollector(scrollState, next)) }
    Box(
        Modifier.fillMaxSize().pointerInput(scrollState) {
            awaitEachGesture {
                // One call handles one gesture; awaitEachGesture loops it for the reader's
                // lifetime.
                awaitScrollTap(
                    onLongPress = onLongPress,
                    onCenter = onCenter,
                    onUp = { scope.launch { scrollNovelBackward(scrollState) } },
                    onDown = { scope.launch { scrollNovelForward(scrollState, next) } },
                )
            }
        },
    ) {
        // Padding comes after verticalScroll, so the margins are part of the scrolled content
        // rather than a fixed frame.
        Column(Modifier.fillMaxSize().verticalScroll(scrollState).padding(horizontal = layout.sidePadding.dp, vertical = 48.dp)) {
            if (!layout.hideTitle) {
                Text(chapterTitle, Modifier.fillMaxWidth(), color = colors.text, fontSize = (layout.fontSize + 2).sp,
                    fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Spacer(Modifier.height(16.dp))
            }
            Text(
                buildReaderText(content, 2f, layout.fontSize, layout.paragraphSpacing), color = colors.text,
                fontSize = layout.fontSize.sp, textAlign = TextAlign.Justify, lineHeight = (layout.fontSize * layout.lineHeight).sp,
            )
            // Sits after the text, so it is reachable only after scrolling to the end of the
            // chapter.
            TextButton(onClick = next, modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 24.dp)) {
                Text("下一章 ›", color = colors.text)
            }
        }
    }
}

/**
 * 翻页模式：按屏幕实际可用空间排版分页（与 DalmeRiaPageContent 的版式一致），
 * 末页之后是引导页，停在引导页即进入下一章。左 1/3 上一页（章首则上一章）、右 1/3 下一页、中间呼出菜单。
 */
@Composable
private fun PageReader(
    viewModel: DalmeRiaViewModel, content: String, chapterTitle: String, chapterIndex: Int, colors: ReaderColor,
    layout: ReaderLayout, onProgress: (String) -> Unit, onCenter: () -> Unit, onLongPress: () -> Unit,
) = BoxWithConstraints(Modifier.fillMaxSize()) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val base = LocalTextStyle.current
    // Repaginates only when content, title, layout values or constraints change; density and the
    // base style are not keys.
    val pages = remember(content, chapterTitle, layout, constraints) {
        with(density) {
            // For example, maxWidth 1080 px with sidePadding 16dp at density 3 gives 1080 − 96 =
            // 984 px of text width.
            val width = constraints.maxWidth - (layout.sidePadding.dp * 2).roundToPx()
            val style = base.merge(TextStyle(fontSize = layout.fontSize.sp, lineHeight = (layout.fontSize * layout.lineHeight).sp, textAlign = TextAlign.Justify))
            // 页码一行与上下各 48dp 的留白不排正文；首页还要留出章节标题和其下 16dp
            val pageNumber = measurer.measure("1/1", base.merge(TextStyle(fontSize = (layout.fontSize - 6).sp))).size.height
            // For example, maxHeight 2340 with 48dp × 2 = 288 px at density 3 and a 40 px number
            // line gives 2340 − 288 − 40 − 1 = 2011 px per page.
            val height = constraints.maxHeight - (48.dp * 2).roundToPx() - pageNumber - 1
            // The width is clamped to at least 1 so the title's Constraints stay valid on very
            // narrow layouts.
            val title = if (layout.hideTitle) 0 else measurer.measure(
                chapterTitle, base.merge(TextStyle(fontSize = (layout.fontSize + 2).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)),
                constraints = Constraints(maxWidth = width.coerceAtLeast(1)),
            ).size.height + 16.dp.roundToPx()
            // The first page gets the height minus the title block; later pages get the full
            // height.
            paginateText(content, measurer, style, width, height - title, height, layout.fontSize, layout.paragraphSpacing)
        }
    }
    // The pager has pages.size + 1 pages; the extra one is the guide page. The saved index is
    // clamped to real pages: 12 with 10 pages becomes 9, and no pages gives 0.
    val pagerState = rememberPagerState(initialPage = viewModel.initialPageIndex.value.coerceIn(0, (pages.size - 1).coerceAtLeast(0))) { pages.size + 1 }
    val scope = rememberCoroutineScope()
    val autoPage by viewModel.autoPage.collectAsState()
    val autoPageInterval by viewModel.autoPageInterval.collectAsState()
    val pageAnim by viewModel.pageAnim.collectAsState()
    // On the first page, going back moves to the previous chapter instead.
    val prev: suspend () -> Unit = { if (pagerState.currentPage > 0) scrollToPreviousPage(pagerState) else viewModel.prevChapter() }
    // From the last real page this moves onto the guide page; only on the guide page itself does
    // it call nextChapter.
    val forward: suspend () -> Unit = { if (pagerState.currentPage < pages.size) scrollToNextPage(pagerState) else viewModel.nextChapter() }
    // The guide page's index is never saved, so reopening the chapter lands on a real page.
    LaunchedEffect(pagerState, pages) { observePageChanges(pagerState) { if (it < pages.size) viewModel.savePageIndex(chapterIndex, it) } }
    // 停稳在末页之后的引导页即进入下一章
    LaunchedEffect(pagerState, pages) { snapshotFlow { pagerState.settledPage }.collect { if (it >= pages.size) viewModel.nextChapter() } }
    LaunchedEffect(pagerState, pages.size) { observePageText(pagerState, onProgress, pages.size) }
    // Keyed on autoPage and its interval, so changing either one cancels and restarts the loop.
    LaunchedEffect(pagerState, autoPage, autoPageInterval) { autoPageLoop(autoPage, autoPageInterval, pagerState, viewModel::nextChapter) }
    // A positive value moves forward; zero or negative moves back.
    LaunchedEffect(pagerState, pages) { viewModel.pageTurn.collect { if (it > 0) forward() else prev() } }
    val pageContent = DalmeRiaPageContent(
        pagerState, pageAnim, density.density, pages, layout.sidePadding, layout.fontSize, colors.text,
        layout.hideTitle, chapterTitle, layout.paragraphSpacing, layout.lineHeight,
    )
    HorizontalPager(
        state = pagerState,
        modifier = Modifier.fillMaxSize().pointerInput(pagerState, pages) {
            awaitEachGesture {
                pageTapGesture(
                    onLongPress = onLongPress,
                    onLeft = { scope.launch { prev() } },
                    onRight = { scope.launch { forward() } },
                    onCenter = onCenter,
                )
            }
        },
    ) { page -> pageContent(this, page) }
}

/**
 * 单击：中间区域触发 onCenter，否则按上半/下半区域触发 onUp/onDown；
 * 随后 260ms 内再次点击（移动不超过 24px）时，点在上半/下半照常翻动，点在中间不再重复触发 onCenter。
 * 按下 450ms 内未抬起视为长按，触发 onLongPress；被滚动取消的手势什么也不触发。
 */
private suspend fun AwaitPointerEventScope.awaitScrollTap(
    onLongPress: (() -> Unit)?,
    onCenter: () -> Unit,
    onUp: () -> Unit,
    onDown: () -> Unit
) {
    // requireUnconsumed = false accepts a press even if another handler already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false)
    val downPos = down.position
    // The holder passes the up event out of the timed block, whose return value is only used to
    // detect the timeout.
    val upRef = Ref.ObjectRef<PointerInputChange?>()
    val longPressed = withTimeoutOrNull(450) {
        waitForUpInto(upRef)
    } == null
    // Only a press held past the timeout is a long press; a gesture cancelled by scrolling leaves up null and ends below.
    if (longPressed) {
        onLongPress?.invoke()
        // Waits for release so the rest of the long press is not read as a new gesture.
        waitForUpOrCancellation()
        return
    }
    val up = upRef.element ?: return
    val dx = kotlin.math.abs(up.position.x - downPos.x)
    val dy = kotlin.math.abs(up.position.y - downPos.y)
    // A move over 24 px on either axis counts as a drag. For example, dx 30 fires nothing.
    if (dx > 24f || dy > 24f) return
    val w = size.width.toFloat()
    val h = size.height.toFloat()
    // Before layout the size can be zero, and then the zones would collapse, so nothing fires.
    if (w <= 0f || h <= 0f) return
    val x = up.position.x
    val y = up.position.y
    // The centre is the middle third horizontally and 28%–72% vertically. On 1080 × 2000 that is x
    // 360–720 and y 560–1440, so a tap at (500, 400) falls in the upper half and calls onUp.
    fun inCenter(x: Float, y: Float) =
        x >= w / 3f && x <= w * 2f / 3f && y >= h * 0.28f && y <= h * 0.72f
    if (inCenter(x, y)) {
        onCenter()
    } else if (y < h / 2f) {
        onUp()
    } else {
        onDown()
    }

    // The first tap's callback has already fired; a quick second tap scrolls again by its half, and in
    // the center it adds nothing.
    val secondDown = withTimeoutOrNull(260) { awaitSecondDownForScroll() } ?: return
    val secondUp = waitForUpOrCancellation()
    if (secondUp != null) {
        val sdx = kotlin.math.abs(secondUp.position.x - secondDown.position.x)
        val sdy = kotlin.math.abs(secondUp.position.y - secondDown.position.y)
        // Uses the same 24 px tolerance as the first tap, so a drag on the second press triggers
        // nothing.
        if (sdx <= 24f && sdy <= 24f) {
            val sy = secondUp.position.y
            if (!inCenter(secondUp.position.x, sy)) { if (sy < h / 2f) onUp() else onDown() }
        }
    }
}

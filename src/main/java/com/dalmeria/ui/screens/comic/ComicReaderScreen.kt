/*
 * Shows a comic chapter as a list of image URLs taken from the view model, in one of two modes: a
 * vertical scroll list or a horizontal pager. A black top bar and a settings panel sit over the
 * reader. ComicReaderScreen collects the view model's state flows and calls init whenever the item
 * or chapter changes. It then shows a spinner, an error panel with retry, or the reader picked by
 * pageMode. Both readers draw each URL through ComicImage and warm Coil's global loader with
 * preloadImage. The pager reports page changes back through goToPage and adds an extra page after
 * the last image that calls nextChapter.
 */
package com.dalmeria.ui.screens.comic

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.SubcomposeAsyncImage
import coil.request.ImageRequest
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem

@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
@Composable
fun ComicReaderScreen(
    viewModel: ComicReaderViewModel,
    item: MediaItem,
    chapters: List<ChapterItem>,
    chapter: ChapterItem,
    onBack: () -> Unit
) {
    // Each collected flow is a delegated state, so any new emission from the view model recomposes
    // this screen with the new value.
    val images by viewModel.images.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val error by viewModel.error.collectAsState()
    val pageMode by viewModel.pageMode.collectAsState()
    val currentPage by viewModel.currentPage.collectAsState()
    val chapterTitle by viewModel.chapterTitle.collectAsState()

    // The effect is keyed on item and chapter only. A new chapters list with the same item and
    // chapter does not call init again.
    LaunchedEffect(item, chapter) {
        viewModel.init(item, chapters, chapter)
    }

    // 图片列表就绪后预载前 PRELOAD_INITIAL 张图。
    val context = LocalContext.current
    // The effect restarts whenever the images list changes. For example, a 10-image chapter
    // enqueues images 0 to 3, and a 2-image chapter enqueues both.
    LaunchedEffect(images) {
        images.take(PRELOAD_INITIAL).forEach { preloadImage(context, it) }
    }

    var showSettings by remember { mutableStateOf(false) }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // The branches are checked in order, so loading wins over error. The error panel shows
        // only when loading is false, and the reader shows only when neither applies.
        when {
            loading -> {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
            }
            error != null -> {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Icon(
                        imageVector = Icons.Filled.BrokenImage,
                        contentDescription = null,
                        tint = Color(0xFF888888),
                        modifier = Modifier.size(48.dp)
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(error ?: "加载失败", color = Color.White, style = MaterialTheme.typography.bodyLarge)
                    Spacer(Modifier.height(16.dp))
                    Row {
                        TextButton(onClick = { viewModel.retry() }) { Text("重试") }
                        Spacer(Modifier.width(12.dp))
                        TextButton(onClick = onBack) { Text("返回") }
                    }
                }
            }
            else -> {
                // Only the value 0 selects vertical scrolling; any other pageMode uses the pager.
                // Switching modes removes the other reader from composition, so its remembered
                // scroll or pager state is lost.
                if (pageMode == 0) {
                    VerticalScrollReader(
                        images = images,
                        onTap = { showSettings = !showSettings }
                    )
                } else {
                    // Only the pager receives and reports currentPage. The vertical reader keeps
                    // its scroll position locally and never calls goToPage.
                    HorizontalPagerReader(
                        images = images,
                        currentPage = currentPage,
                        onPageChange = { viewModel.goToPage(it) },
                        onTap = { showSettings = !showSettings },
                        // 翻过最后一页进入"下一话"哨兵页时切到下一话。
                        onNextChapter = { viewModel.nextChapter() }
                    )
                }
            }
        }

        // ── Top bar ──
        Row(
            modifier = Modifier
                .align(Alignment.TopStart)
                .fillMaxWidth()
                .background(Color.Black.copy(alpha = 0.7f))
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "‹ 返回",
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(8.dp)
            )
            // This spacer and the one after the title both have weight 1, so they split the free
            // width and keep the title centred between back and settings.
            Spacer(Modifier.weight(1f))
            Text(
                text = chapterTitle,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 1
            )
            Spacer(Modifier.weight(1f))
            IconButton(onClick = { showSettings = !showSettings }) {
                Text("设置", color = Color.White)
            }
        }

        // ── Settings panel ──
        if (showSettings) {
            Surface(
                modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth(),
                color = Color(0xFF1E1E1E),
                shadowElevation = 8.dp
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top
                ) {
                    Text("翻页方式", color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    Row {
                        // The highlighted button comes straight from pageMode. The second button
                        // is highlighted only when pageMode is exactly 1.
                        PageModeButton("上下滚动", pageMode == 0) {
                            viewModel.setPageMode(0)
                        }
                        Spacer(Modifier.width(12.dp))
                        PageModeButton("左右翻页", pageMode == 1) {
                            viewModel.setPageMode(1)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    Text("章节", color = Color.White, style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { viewModel.prevChapter() }) { Text("上一话", color = Color.White) }
                        Text(
                            text = chapterTitle.ifBlank { "未知章节" },
                            color = Color.White,
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            modifier = Modifier.weight(1f)
                        )
                        IconButton(onClick = { viewModel.nextChapter() }) { Text("下一话", color = Color.White) }
                    }
                }
            }
        }
    }
}

@Composable
private fun VerticalScrollReader(
    images: List<String>,
    onTap: () -> Unit
) {
    // Each item here is one full-width image, so firstVisibleItemIndex is the index into images.
    val listState = rememberLazyListState()
    // 滚动中预载当前首项之后的 PRELOAD_AHEAD 张。
    val context = LocalContext.current
    // The effect is keyed on the first visible index, so it runs again each time scrolling moves a
    // new item to the top. For example, with first = 3 it enqueues indices 4 and 5. getOrNull
    // drops any index past the end.
    LaunchedEffect(listState.firstVisibleItemIndex, images) {
        val first = listState.firstVisibleItemIndex
        for (i in (first + 1)..(first + PRELOAD_AHEAD)) {
            images.getOrNull(i)?.let { preloadImage(context, it) }
        }
    }

    // interactionSource and indication are null, so a tap anywhere toggles the settings panel
    // without a ripple.
    LazyColumn(
        modifier = Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onTap),
        state = listState,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        itemsIndexed(images) { _, url ->
            ComicImage(
                url = url,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HorizontalPagerReader(
    images: List<String>,
    currentPage: Int,
    onPageChange: (Int) -> Unit,
    onTap: () -> Unit,
    onNextChapter: () -> Unit = {}
) {
    // 末页之后追加一个"下一话衔接页"：翻到它时触发 onNextChapter。图片为空时不追加。
    val hasNextGate = images.isNotEmpty()
    // For example, 5 images give 6 pages, and index 5 is the next-chapter page. An empty list
    // gives 0 pages and no gate.
    val pageCount = images.size + if (hasNextGate) 1 else 0
    // initialPage is clamped to the last page index, which can be the gate page. With 0 pages it
    // becomes 0.
    val pagerState = rememberPagerState(
        initialPage = currentPage.coerceAtMost((pageCount - 1).coerceAtLeast(0)),
        pageCount = { pageCount }
    )

    // 外部改 currentPage → 翻到对应页。
    LaunchedEffect(currentPage) {
        // The target is clamped to the last real image, so an outside currentPage never scrolls
        // onto the gate. For example, 5 images and currentPage 9 scroll to page 4. The same
        // clamped value is used for the check and for the scroll.
        if (pagerState.currentPage != currentPage.coerceIn(0, (images.size - 1).coerceAtLeast(0))) {
            pagerState.animateScrollToPage(currentPage.coerceIn(0, (images.size - 1).coerceAtLeast(0)))
        }
    }

    // 翻页后把真实页（非哨兵页）汇报出去。
    LaunchedEffect(pagerState.currentPage) {
        // The gate page's index equals images.size, so it is never reported. The view model's page
        // therefore always names a real image.
        val page = pagerState.currentPage
        if (page < images.size) onPageChange(page)
    }

    // 落到衔接哨兵页即触发 onNextChapter；同一 currentPage 只触发一次。
    var gateConsumed by remember { mutableIntStateOf(-1) }
    // images and currentPage are keys so the check runs again once a new chapter's list or page
    // arrives, not only when the pager moves.
    LaunchedEffect(pagerState.currentPage, images, currentPage) {
        if (hasNextGate && pagerState.currentPage == images.size && gateConsumed != currentPage) {
            gateConsumed = currentPage
            onNextChapter()
        }
    }

    // 当前页前后各 ±1 张预载。
    val context = LocalContext.current
    // The effect enqueues the previous, current and next image. On the gate page (index
    // images.size) only the last real image exists, so only that one is enqueued.
    LaunchedEffect(pagerState.currentPage, images) {
        val cur = pagerState.currentPage
        for (i in (cur - 1)..(cur + 1)) {
            images.getOrNull(i)?.let { preloadImage(context, it) }
        }
    }

    HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
        Box(
            modifier = Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClick = onTap),
            contentAlignment = Alignment.Center
        ) {
            // Any index from images.size up is the gate page. Real images use the indices below
            // it.
            if (page >= images.size) {
                // 末页之后的"下一话衔接页"。
                Text(
                    text = "本话已读完 · 继续翻页进入下一话 ›",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyLarge
                )
            } else {
                ComicImage(
                    url = images.getOrNull(page).orEmpty(),
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.FillWidth,
                    placeholderModifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

@Composable
private fun ComicImage(
    url: String,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.FillWidth,
    placeholderModifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The remember is keyed on url, so a new URL resets the retry count to 0.
    var retry by remember(url) { mutableIntStateOf(0) }
    // Incrementing retry from the error slot builds a new request object. SubcomposeAsyncImage
    // then runs the load again for the same URL.
    val request = remember(url, retry) {
        ImageRequest.Builder(context)
            .data(url)
            // 重试次数计入内存缓存 key，重试时不命中旧的缓存项。
            .memoryCacheKey(url + "#" + retry)
            .build()
    }
    // The loading and error slots use placeholderModifier. The vertical reader passes the default,
    // so placeholders take only their own size. The pager passes fillMaxSize, so they are centred
    // on the whole page.
    SubcomposeAsyncImage(
        model = request,
        contentDescription = null,
        modifier = modifier,
        loading = {
            ComicLoading(modifier = placeholderModifier)
        },
        error = {
            ComicError(
                modifier = placeholderModifier,
                onRetry = { retry++ }
            )
        },
        contentScale = contentScale
    )
}

@Composable
private fun ComicLoading(modifier: Modifier) {
    // The small grey spinner is centred in whatever area the caller's modifier gives it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Color(0xFF888888), strokeWidth = 2.dp)
    }
}

@Composable
private fun ComicError(modifier: Modifier, onRetry: () -> Unit) {
    // onRetry is the counter increment from ComicImage, so pressing this button triggers a new
    // request for that one image only.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                Icons.Filled.BrokenImage,
                contentDescription = null,
                tint = Color(0xFF888888)
            )
            Spacer(Modifier.height(4.dp))
            TextButton(onClick = onRetry) { Text("重试") }
        }
    }
}

// 预载：把图片请求交给 Coil 的全局 ImageLoader 入队；空白 URL 直接跳过。
private fun preloadImage(context: Context, url: String) {
    if (url.isBlank()) return
    // The request is enqueued and its result is not kept. It only fills Coil's caches for a later
    // display.
    Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(url).build())
}

/**
 * This is the number of images after the top visible item that the vertical reader enqueues.
 */
private const val PRELOAD_AHEAD = 2
/**
 * This is the number of images from the start of the list that the screen enqueues whenever the
 * list changes.
 */
private const val PRELOAD_INITIAL = 4

@Composable
private fun PageModeButton(text: String, selected: Boolean, onClick: () -> Unit) {
    // background comes before clickable and padding, so the rounded coloured area and the touch
    // area both include the 16 by 8 dp padding.
    Text(
        text = text,
        color = if (selected) Color.White else Color(0xFFAAAAAA),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier
            .background(
                if (selected) Color(0xFF4A6FA5) else Color(0xFF333333),
                RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
    )
}

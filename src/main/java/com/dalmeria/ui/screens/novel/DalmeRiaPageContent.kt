/*
 * Draws one page of the paged reader. The pager calls the instance with a page index, and the
 * reader settings passed to the constructor drive both the page turn animation and the text
 * layout. The animation code picks a PageTransform from the current page offset, and a graphics
 * layer applies it to the whole page. An index inside the page list shows that page's text, with
 * the chapter title on page 0 and a page counter at the bottom. An index at or past the end shows
 * an end-of-chapter prompt.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 翻页模式：单页内容渲染器。按 [pageAnim] 对页面应用翻页变换，
 * 页码超出 [pages] 时显示本章已读完的提示。
 */
internal class DalmeRiaPageContent(
    private val pagerState: PagerState,
    private val pageAnim: Int,
    private val density: Float,
    private val pages: List<String>,
    private val sidePadding: Float,
    private val fontSize: Float,
    private val textColor: Color,
    private val hideChapterTitle: Boolean,
    private val chapterTitle: String,
    private val paragraphSpacing: Float,
    private val lineHeightMultiplier: Float
) {
    /**
     * The pager calls this once for each page it composes. The scope argument is not used.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: PagerScope, page: Int) {
        // This reads the pager's shared offset for the current page, so the value is the same for
        // every page index. That is why cover and simulate also get the page index. Reading it
        // during composition recomposes the page as a drag moves.
        val pageOffset = pagerState.currentPageOffsetFraction
        // Mode 1 and any value not listed fall through to slide.
        val transform = when (pageAnim) {
            0 -> PageTransform.NoAnim
            2 -> PageTransform.cover(pageOffset, page)
            3 -> PageTransform.simulate(pageOffset, page)
            else -> PageTransform.slide // 滑动与未知兜底
        }
        // The transform is applied in a graphics layer, so both the text and the end-of-chapter
        // prompt move with it.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    translationX = transform.translationX
                    scaleX = transform.scaleX
                    scaleY = transform.scaleY
                    alpha = transform.alpha
                    rotationY = transform.rotationY
                    shadowElevation = transform.shadowElevation
                    // 相机距离随屏幕密度缩放，保证 rotationY 的透视效果
                    cameraDistance = 12f * density
                }
        ) {
            // With 5 pages, index 5 shows this prompt instead of going out of bounds on
            // pages[page].
            if (page >= pages.size) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(48.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "本章已读完",
                        fontSize = fontSize.sp,
                        color = textColor.copy(alpha = 0.6f)
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "继续翻页进入下一章 ›",
                        fontSize = (fontSize - 2).sp,
                        color = textColor.copy(alpha = 0.4f)
                    )
                }
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = sidePadding.dp, vertical = 48.dp)
                ) {
                    // The title appears only on the first page and is 2sp larger than the body
                    // text, so 18sp body text gives a 20sp title.
                    if (page == 0 && !hideChapterTitle) {
                        Text(
                            text = chapterTitle,
                            modifier = Modifier.fillMaxWidth(),
                            color = textColor,
                            fontSize = (2 + fontSize).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    // The line height scales with the font size, so fontSize 18 and multiplier 1.5
                    // give 27sp.
                    Text(
                        text = buildReaderText(pages[page], 2f, fontSize, paragraphSpacing),
                        color = textColor,
                        fontSize = fontSize.sp,
                        textAlign = TextAlign.Justify,
                        lineHeight = (fontSize * lineHeightMultiplier).sp
                    )
                    // This weighted spacer takes all remaining height, which pushes the page
                    // counter to the bottom of the page.
                    Spacer(modifier = Modifier.weight(1f))
                    // The counter is shown 1-based, so index 0 of 10 pages reads "1/10". It is
                    // drawn 6sp smaller than the body text.
                    Text(
                        text = "${page + 1}/${pages.size}",
                        modifier = Modifier.fillMaxWidth(),
                        color = textColor.copy(alpha = 0.4f),
                        fontSize = (fontSize - 6).sp,
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}

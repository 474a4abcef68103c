/*
 * Unit-tests reader text building and pagination. buildReaderText turns raw text into paragraphs
 * with a first-line indent and, when spacing is non-zero, spacer paragraphs between them.
 * paginateText splits text into pages whose measured height fits the page. The second test
 * measures with a real TextMeasurer under native graphics.
 */
package com.dalmeria.ui.screens.novel

import android.content.Context
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class ReaderTextTest {

    @Test fun eachParagraphIsIndentedTwoCharactersWithSpacingOnlyBetweenParagraphs() {
        // The input has outer spaces, an ideographic-space indent, a blank line, CRLF and a
        // trailing newline. All of it must reduce to three trimmed paragraphs.
        val raw = "  第一段  \n\n\u3000\u3000第二段\r\n第三段\n"
        // An indent of 2 characters at font size 18 gives textIndent 36.sp, and spacing 8 gives
        // spacer paragraphs with lineHeight 8.sp.
        val spaced = buildReaderText(raw, 2f, 18f, 8f)
        val indented = spaced.paragraphStyles.filter { it.item.textIndent == TextIndent(firstLine = 36.sp) }
        assertEquals(listOf("第一段", "第二段", "第三段"), indented.map { spaced.text.substring(it.start, it.end) })
        val gaps = spaced.paragraphStyles.filter { it.item.lineHeight == 8.sp }
        assertEquals(2, gaps.size)
        // Each spacer starts after the first paragraph and ends before the next one, so exactly
        // two spacers sit between the three paragraphs.
        assertTrue(gaps.zip(indented.drop(1)).all { (gap, next) -> gap.start > indented[0].start && gap.end <= next.start })

        val tight = buildReaderText(raw, 2f, 18f, 0f)
        // With spacing 0 no spacer paragraphs exist, so the text is the three paragraphs joined
        // and only their three styles remain.
        assertEquals("第一段第二段第三段", tight.text)
        assertEquals(3, tight.paragraphStyles.size)
    }

    // 真实的文字排版（换行、测高）要原生图形模式
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun pagesCoverTheWholeTextAndNoneIsTallerThanTheScreen() {
        val measurer = TextMeasurer(createFontFamilyResolver(ApplicationProvider.getApplicationContext<Context>()), Density(2.625f), LayoutDirection.Ltr)
        val style = TextStyle(fontSize = 18.sp, lineHeight = 28.8.sp)
        // Forty paragraphs of 1 to 7 repeats (i % 7 + 1) give mixed lengths, long enough to need
        // several pages.
        val text = (1..40).joinToString("\n") { i -> "第${i}段" + "山风吹过古道，少年抬头看见远处的城墙。".repeat(i % 7 + 1) }
        for (spacing in listOf(0f, 12f)) {
            // Width 900 px, the first page limited to 1200 px and later pages to 1600 px, as the
            // height check below shows.
            val pages = paginateText(text, measurer, style, 900, 1200, 1600, 18f, spacing)
            assertTrue(pages.size > 2)
            // Ignoring whitespace, the pages joined together must reproduce the text in order,
            // losing and repeating nothing.
            assertEquals(text.filterNot { it.isWhitespace() }, pages.joinToString("").filterNot { it.isWhitespace() })
            pages.forEachIndexed { i, page ->
                val height = measurer.measure(buildReaderText(page, 2f, 18f, spacing), style, constraints = Constraints(maxWidth = 900)).size.height
                assertTrue("page $i: $height", height <= if (i == 0) 1200 else 1600)
            }
        }
    }
}

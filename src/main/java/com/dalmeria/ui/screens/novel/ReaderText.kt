package com.dalmeria.ui.screens.novel

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.sp

/** 正文段落：按行拆分，去掉行首尾空白（全角空格也算空白），丢弃空行 */
private fun readerParagraphs(text: String): List<String> =
    text.lines().map { it.trim() }.filter { it.isNotEmpty() }

/**
 * 正文排版：每段首行缩进 [indent] 个字（按 [fontSize] 计），段与段之间留出 [paragraphSpacing] sp 的段距。
 * 段距是两段之间单独的一行（行高即段距），首段之前、末段之后都不留。
 */
internal fun buildReaderText(text: String, indent: Float, fontSize: Float, paragraphSpacing: Float): AnnotatedString =
    buildAnnotatedString {
        readerParagraphs(text).forEachIndexed { i, p ->
            if (i > 0 && paragraphSpacing > 0f) {
                withStyle(ParagraphStyle(lineHeight = paragraphSpacing.sp)) {
                    withStyle(SpanStyle(fontSize = paragraphSpacing.sp)) { append('\u200B') }
                }
            }
            withStyle(ParagraphStyle(textIndent = TextIndent(firstLine = (indent * fontSize).sp))) { append(p) }
        }
    }

/**
 * 翻页模式分页：用真实排版测量，把正文切成一页页，每页在 [width] 宽内排版后不高于可用高度
 * （首页 [firstHeight]，要留出章节标题；其余 [height]，单位 px）。页在行尾断开，跨页的段落在下一页接着排。
 * 每页只排版一个有限的窗口（不够一页时加倍），再按整页复核，保证末行不越过屏幕底端。
 */
internal fun paginateText(
    text: String, measurer: TextMeasurer, style: TextStyle, width: Int, firstHeight: Int, height: Int,
    fontSize: Float, paragraphSpacing: Float,
): List<String> {
    fun layout(paras: List<String>) = measurer.measure(
        buildReaderText(paras.joinToString("\n"), 2f, fontSize, paragraphSpacing), style,
        constraints = Constraints(maxWidth = width.coerceAtLeast(1)),
    )
    fun bottom(l: TextLayoutResult) = if (l.lineCount == 0) 0f else l.getLineBottom(l.lineCount - 1)
    // 在排版结果 l 中放得下的最后一行之后切开（至少一行），返回每段留在本页的部分
    fun head(paras: List<String>, l: TextLayoutResult, h: Int): List<String> {
        val last = (0 until l.lineCount).lastOrNull { l.getLineBottom(it) <= h } ?: 0
        val cut = l.getLineEnd(last)
        var from = 0
        return paras.mapNotNull { p ->
            val start = l.layoutInput.text.text.indexOf(p, from).also { from = it + p.length }
            if (start >= cut) null else p.take(cut - start).trimEnd().ifEmpty { null }
        }
    }
    val pages = mutableListOf<String>()
    var rest = readerParagraphs(text)
    var cap = 2000
    while (rest.isNotEmpty()) {
        val h = if (pages.isEmpty()) firstHeight else height
        val window = mutableListOf<String>()
        var n = 0
        for (p in rest) { if (n >= cap) break; window += p.take(cap - n).trimEnd(); n += p.length }
        val whole = window.size == rest.size && n <= cap
        val l = layout(window)
        if (!whole && bottom(l) <= h) { cap *= 2; continue }
        var page = if (whole && bottom(l) <= h) window else head(window, l, h)
        while (true) {
            val check = layout(page)
            if (bottom(check) <= h || check.lineCount <= 1) break
            page = head(page, check, h)
        }
        pages += page.joinToString("\n")
        // 本页用掉的部分从剩余正文里去掉：整段去掉，或保留被切开段落的后半
        rest = rest.drop(page.size - 1).let { r ->
            val tail = r.first().drop(page.last().length).trimStart()
            if (tail.isEmpty()) r.drop(1) else listOf(tail) + r.drop(1)
        }
    }
    return pages
}

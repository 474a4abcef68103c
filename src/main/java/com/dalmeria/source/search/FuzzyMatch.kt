/*
 * Filters and orders search results from several sources against a keyword. Both ranking functions
 * first merge duplicates within one source. exactRank then keeps exact normalized title matches,
 * while rank scores each item, filters and sorts. groupDuplicates buckets results across sources.
 * Every comparison goes through normalize, and key joins normalized title and author, so merging,
 * grouping and matching agree on what counts as the same book.
 */
package com.dalmeria.source.search

import com.dalmeria.domain.model.MediaItem
import java.text.Normalizer

/**
 * 搜索结果匹配与排序：
 * - 精准模式只留归一化后书名与关键词一致的条目；
 * - 模糊模式按书名（及作者）相似度评分，低于阈值的过滤，完全一致的排最前；
 * - 同一源重复返回的条目合并；跨源「书名+作者」一致的条目分为一组。
 */
object FuzzyMatch {

    /** 模糊模式的最低得分，低于此值视为不相关。 */
    private const val THRESHOLD = 0.6

    /** 作者命中的得分折扣，使书名命中排在作者命中之前。 */
    private const val AUTHOR_WEIGHT = 0.9

    /**
     * 归一化：全角转半角（NFKC）、大小写折叠，去掉空白与标点符号，只留字母、数字与汉字。
     * 例如 "《斗破 苍穹》" 与 "斗破苍穹" 相同，"ＡＢＣ１" 与 "abc1" 相同。
     */
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase().filter { it.isLetterOrDigit() }

    /** 精准模式：合并同源重复后，只留归一化书名等于归一化关键词的条目，保持到达顺序。 */
    fun exactRank(items: List<MediaItem>, keyword: String): List<MediaItem> {
        val kw = normalize(keyword)
        return mergeSameSource(items).filter { normalize(it.title) == kw }
    }

    /** 模糊模式：合并同源重复后按得分从高到低排序（同分保持到达顺序），过滤低于阈值的条目。 */
    fun rank(items: List<MediaItem>, keyword: String): List<MediaItem> {
        val kw = normalize(keyword)
        return mergeSameSource(items)
            .map { it to score(it, kw) }
            .filter { it.second >= THRESHOLD }
            .sortedByDescending { it.second }
            .map { it.first }
    }

    /** 跨源分组：归一化「书名|作者」一致的条目为一组，组与组内成员均按首次出现的顺序排列。 */
    fun groupDuplicates(results: List<MediaItem>): List<List<MediaItem>> =
        results.groupBy { key(it) }.values.toList()

    /**
     * An item without an author gets a key ending in '|'. It merges only with items that also lack
     * an author or whose author normalizes to empty.
     */
    private fun key(item: MediaItem): String =
        "${normalize(item.title)}|${item.author?.let { normalize(it) } ?: ""}"

    /** 同一源内「书名|作者」一致的条目合并为首条，首条缺的封面、作者、简介与附加信息由后来者补齐。 */
    private fun mergeSameSource(items: List<MediaItem>): List<MediaItem> =
        items.groupBy { "${it.sourceId}#${key(it)}" }.values.map { dups ->
            dups.reduce { a, b ->
                a.copy(
                    cover = a.cover?.takeIf { it.isNotBlank() } ?: b.cover,
                    author = a.author?.takeIf { it.isNotBlank() } ?: b.author,
                    desc = a.desc?.takeIf { it.isNotBlank() } ?: b.desc,
                    extras = b.extras + a.extras
                )
            }
        }

    private fun score(item: MediaItem, kw: String): Double {
        val byTitle = similarity(normalize(item.title), kw)
        // The better of title and discounted author wins. A title similarity of 0.75 against an
        // exact author match scores max(0.75, 1.0·0.9) = 0.9.
        val byAuthor = item.author?.let { similarity(normalize(it), kw) * AUTHOR_WEIGHT } ?: 0.0
        return maxOf(byTitle, byAuthor)
    }

    /**
     * 相似度 0..1：相等为 1；一方包含另一方时按长度比例在 0.6..1 之间；
     * 否则为最长公共子序列的 Dice 系数 2·lcs/(|a|+|b|)。
     */
    private fun similarity(text: String, kw: String): Double {
        if (text.isEmpty() || kw.isEmpty()) return 0.0
        if (text == kw) return 1.0
        val shorter = minOf(text.length, kw.length).toDouble()
        val longer = maxOf(text.length, kw.length)
        // The keyword 'ab' inside the title 'abcd' scores 0.6 + 0.4·2/4 = 0.8, which passes the
        // 0.6 threshold.
        if (text.contains(kw) || kw.contains(text)) return 0.6 + 0.4 * shorter / longer
        // 'abcd' against 'abxd' share the subsequence 'abd' of length 3, giving 2·3/8 = 0.75.
        return 2.0 * lcs(text, kw) / (text.length + kw.length)
    }

    private fun lcs(a: String, b: String): Int {
        // One-row dynamic programming: after each char of a, prev[j] is the LCS length of the part
        // of a read so far and the first j chars of b, so memory stays at |b|+1 ints.
        var prev = IntArray(b.length + 1)
        for (ca in a) {
            val cur = IntArray(b.length + 1)
            // cur[j] is the value just computed to the left and prev[j+1] the value above; a match
            // extends the diagonal prev[j].
            for (j in b.indices) cur[j + 1] = if (ca == b[j]) prev[j] + 1 else maxOf(prev[j + 1], cur[j])
            prev = cur
        }
        return prev[b.length]
    }
}

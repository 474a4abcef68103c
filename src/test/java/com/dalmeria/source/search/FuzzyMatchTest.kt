/*
 * Checks FuzzyMatch's title normalisation and the three ways it filters, orders and merges search
 * results: exact-title matching, fuzzy ranking and grouping duplicates across sources. Every case
 * builds its items with book, whose id joins source and title, so one title repeated by one source
 * gives equal ids.
 */
package com.dalmeria.source.search

import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import org.junit.Assert.assertEquals
import org.junit.Test

class FuzzyMatchTest {

    /**
     * Defaults to source "s1" and author 天蚕土豆. The id "$source/$title" means two items with the
     * same title and source share an id, which the merge test relies on.
     */
    private fun book(title: String, source: String = "s1", author: String? = "天蚕土豆", cover: String? = null) =
        MediaItem(id = "$source/$title", title = title, author = author, cover = cover, type = SourceType.NOVEL, sourceId = source)

    @Test
    fun normalizeFoldsCaseWidthSpacesAndPunctuation() {
        assertEquals("doupo苍穹3", FuzzyMatch.normalize("《Ｄｏｕ　Po·苍穹 ３！》"))
        assertEquals(FuzzyMatch.normalize("斗破苍穹"), FuzzyMatch.normalize(" 斗破-苍穹。"))
    }

    @Test
    fun exactKeepsOnlyEqualNormalizedTitlesInArrivalOrder() {
        val items = listOf(book("斗破苍穹之大主宰"), book("《斗破 苍穹》", "s2"), book("斗破苍穷"), book("斗破苍穹", "s3"))
        // Only "《斗破 苍穹》" (s2) and "斗破苍穹" (s3) normalise to the query. The longer title and the
        // one-character variant drop out, and the survivors keep their input order.
        assertEquals(listOf("《斗破 苍穹》", "斗破苍穹"), FuzzyMatch.exactRank(items, "斗破苍穹").map { it.title })
    }

    @Test
    fun fuzzyDropsWeakMatchesAndPutsExactFirst() {
        val items = listOf(
            book("斗破苍穹之大主宰"), book("斗罗大陆"), book("斗破乾坤"), book("斗破苍穷"), book("斗破苍穹", "s2"),
            book("武动乾坤", author = "斗破苍穹") // 作者命中排在书名包含之后、不被过滤
        )
        // Expected order: the exact title, then the item whose author equals the query, then the
        // title containing it, then "斗破苍穷". 斗罗大陆 and 斗破乾坤 are filtered out.
        assertEquals(
            listOf("斗破苍穹", "武动乾坤", "斗破苍穹之大主宰", "斗破苍穷"),
            FuzzyMatch.rank(items, "斗破 苍穹").map { it.title }
        )
    }

    @Test
    fun itemsRepeatedBySameSourceMergeButOtherSourcesStay() {
        // The first two share id "s1/斗破苍穹" and must merge into one entry that keeps the second
        // one's cover, while the s2 copy stays separate.
        val items = listOf(book("斗破苍穹"), book("斗破苍穹", cover = "http://c/1.png"), book("斗破苍穹", "s2"))
        for (ranked in listOf(FuzzyMatch.rank(items, "斗破苍穹"), FuzzyMatch.exactRank(items, "斗破苍穹"))) {
            assertEquals(listOf("s1", "s2"), ranked.map { it.sourceId })
            assertEquals("http://c/1.png", ranked[0].cover)
        }
    }

    @Test
    fun groupDuplicatesGroupsSameTitleAndAuthorAcrossSources() {
        val a = book("斗破苍穹", "s1")
        val b = book("斗破苍穹", "s2", author = "天蚕 土豆")
        val other = book("斗破苍穹", "s3", author = "佚名")
        val c = book("《斗破苍穹》", "s4")
        // Grouping compares normalised title and author, so "天蚕 土豆" joins 天蚕土豆 and 《斗破苍穹》 joins
        // 斗破苍穹. Author 佚名 forms its own group, and groups come out in the order of their first
        // member.
        assertEquals(listOf(listOf(a, b, c), listOf(other)), FuzzyMatch.groupDuplicates(listOf(a, b, other, c)))
    }
}

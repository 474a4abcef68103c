/*
 * Checks LegadoRuleEngine's string and list extraction on one fixed HTML fragment and one JSON
 * document, with base used to resolve relative href and src values. s extracts a single string;
 * names applies a list rule and reads the field n, the link text, from every row. The cases cover
 * the default syntax with prefixes, indexes and ranges, as well as @css:, XPath, JSONPath, joining
 * with && and ||, and ##regex##replacement. JS rules and broken selectors are expected to yield
 * null or an empty list.
 */
package com.dalmeria.source

import com.dalmeria.source.legado.LegadoRuleEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class LegadoRuleEngineTest {

    private val base = "http://site.test/dir/"
    /**
     * The three hrefs are root-relative, relative to the base directory and absolute, one of each
     * kind; #info mixes <p> elements with bare text and <br>.
     */
    private val html = """<div class="list"><div class="item"><a href="/b/1">甲</a><span class="au">作者一</span></div>
        <div class="item"><a href="b/2">乙</a><span class="au">作者二</span></div>
        <div class="item"><a href="http://x.test/3">丙</a><span class="au">作者三</span></div></div>
        <div id="info" class="fix"><p>第一段</p><p>第二段<img src="c.png"></p>文字一<br>文字二</div>"""

    private fun s(rule: String) = LegadoRuleEngine.extractString(html, rule, base)
    private fun names(rule: String) = LegadoRuleEngine.extractList(html, rule, mapOf("n" to "tag.a@text"), base).map { it["n"] }

    @Test
    fun htmlRulesPrefixesIndexesRangesChainsJoinsAndReplacement() {
        // prefixes, short .class form, CSS, indexes (negative, exclusion), ranges (inclusive, reversed), lists
        assertEquals(listOf("甲", "乙", "丙"), names("class.item"))
        assertEquals(listOf("甲", "乙", "丙"), names(".list@.item"))
        // A negative index counts from the end, so -1 is the third item, 丙.
        assertEquals(listOf("丙"), names(".item.-1"))
        // !0 excludes index 0, leaving 乙 and 丙.
        assertEquals(listOf("乙", "丙"), names("class.item!0"))
        // [0:1] includes both ends, giving items 0 and 1.
        assertEquals(listOf("甲", "乙"), names("class.item[0:1]"))
        // A reversed range runs from the last item back to index 1, giving 丙 then 乙.
        assertEquals(listOf("丙", "乙"), names(".item.-1:1"))
        assertEquals(listOf("甲", "丙"), names("class.item[0,2]"))
        assertEquals("第一段", s("id.info@tag.p.0@text"))
        assertEquals("第二段", s(".fix@p.-1@ownText"))
        // textNodes takes only the div's own text nodes, joined by newline, so the text inside the
        // <p> elements is left out.
        assertEquals("文字一\n文字二", s("id.info@textNodes"))
        assertEquals("作者二", s("class.au.1@text"))
        // With no extractor, a rule matching several elements gives each element's text, joined by
        // newline.
        assertEquals("作者一\n作者二\n作者三", s("class.au"))
        // extractors: href/src made absolute, html, any attribute; per-item fields of a list
        assertEquals("http://site.test/dir/c.png", s("id.info@img@src"))
        assertEquals("<p>第一段</p>", s("id.info@p.0@all"))
        assertEquals("fix", s("id.info@class"))
        assertEquals(
            listOf("http://site.test/b/1", "http://site.test/dir/b/2", "http://x.test/3"),
            LegadoRuleEngine.extractList(html, ".item", mapOf("u" to "a@href"), base).map { it["u"] },
        )
        // @css:, && joining, || fallback, ##regex##replacement
        assertEquals("乙", s("@css:.item:nth-child(2) > a@text"))
        assertEquals("甲\n作者一", s("class.item.0@tag.a@text&&class.au.0@text"))
        assertEquals("作者一", s("class.none@text||class.au.0@text"))
        // ##一##1 replaces 一 with 1; with no replacement part, as on the next line, the match is
        // simply removed.
        assertEquals("作者1", s("class.au.0@text##一##1"))
        assertEquals("作者", s("class.au.0@text##[一二三]"))
        // XPath, with text() / @attr ends, relative to each list item
        assertEquals("第一段", s("//div[@id='info']/p[1]/text()"))
        assertEquals("http://site.test/b/1", s("(//div[@class='item'])[1]/a/@href"))
        assertEquals(listOf("甲", "乙", "丙"), names("//div[@class='item']"))
        assertEquals(
            listOf("作者一", "作者二", "作者三"),
            LegadoRuleEngine.extractList(html, "//div[@class='item']", mapOf("a" to "//span/text()"), base).map { it["a"] },
        )
        // JS rules and bad selectors give empty instead of throwing
        assertNull(s("@js:result.trim()"))
        assertNull(s("<js>java.ajax('x')</js>"))
        assertNull(s("tag.a@text@js:result + 1"))
        assertNull(s("div[[[@text"))
        assertNull(s("//div[@@@"))
        assertEquals(emptyList<String?>(), names("class.item@js:result"))
    }

    @Test
    fun jsonPaths() {
        val json = """{"data":{"list":[{"name":"甲","tags":["x","y"],"u":"/b/1"},{"name":"乙","info":{"name":"深"}}]}}"""
        val rows = LegadoRuleEngine.extractList(json, "$.data.list[*]", mapOf("n" to "$.name", "u" to "@json:$.u"), base)
        assertEquals(listOf("甲", "乙"), rows.map { it["n"] })
        // A missing field gives an empty string inside a list row, while a missing path in
        // extractString gives null, as on the lines below.
        assertEquals(listOf("/b/1", ""), rows.map { it["u"] })
        assertEquals(2, LegadoRuleEngine.extractList(json, "@json:$.data.list", emptyMap(), base).size)
        assertEquals("乙", LegadoRuleEngine.extractString(json, "$.data.list[-1].name", base))
        assertEquals("x\ny", LegadoRuleEngine.extractString(json, "$.data.list[0].tags", base))
        // $..name searches at every depth in document order, so the nested 深 comes last.
        assertEquals("甲\n乙\n深", LegadoRuleEngine.extractString(json, "$..name", base))
        assertEquals("甲", LegadoRuleEngine.extractString(json, "$['data']['list'][0]['name']", base))
        assertNull(LegadoRuleEngine.extractString(json, "$.data.none", base))
        // A non-JSON rule applied to JSON input yields null.
        assertNull(LegadoRuleEngine.extractString(json, "class.item@text", base))
    }
}

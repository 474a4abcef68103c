/*
 * Imports each source format through one SourceManager and runs the full read path against a
 * StubSite. The path is: search for a keyword, expect exactly one hit, load its detail and chapter
 * list, then fetch the content of the second chapter. read returns these three results.
 * assertNovel holds the expected values of the sample novel, so every novel format must reproduce
 * the same title, author, description, chapter titles and text. The site's request log lets tests
 * check headers, POST bodies and which pages were fetched.
 */
package com.dalmeria.source

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.manager.SourceManager
import com.dalmeria.stubs.StubSite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each sample source format, imported through SourceManager, reads the stub site: search → detail → chapters → content. */
@RunWith(RobolectricTestRunner::class)
class SourceFormatsTest {

    private val site = StubSite.start()
    private val manager = SourceManager()

    @After
    fun tearDown() = site.stop()

    private class Read(val item: MediaItem, val chapters: List<ChapterItem>, val content: ContentResult)

    /**
     * which picks one of the sources a single import returns, for files holding a list; single()
     * fails when the search finds zero or several items, and chapters[1] needs at least two
     * chapters.
     */
    private fun read(raw: String, fileName: String, keyword: String, which: Int = 0): Read = runBlocking {
        val adapter = manager.getAdapter(manager.importSource(raw, fileName)[which].info.id)!!
        val item = adapter.detail(adapter.search(keyword, 1).single())
        val chapters = adapter.chapterList(item)
        Read(item, chapters, adapter.content(chapters[1]))
    }

    private fun assertNovel(r: Read) {
        assertEquals("青山行记", r.item.title)
        assertEquals("林远舟", r.item.author)
        assertEquals("少年离开山村，沿着古道走向远方的城池。", r.item.desc)
        assertEquals(listOf("第一章 山村", "第二章 古道", "第三章 城门"), r.chapters.map { it.title })
        // Chapter URLs must be absolute, built on the stub site's base.
        assertTrue(r.chapters[1].url.startsWith(site.baseUrl) && r.chapters[1].url.endsWith("/book/n1/2"))
        val text = r.content.novelText!!
        assertTrue(text.trim().startsWith("古道上的石板被无数双脚磨得发亮。"))
        assertTrue(text.contains("“去青山城。”他回答，声音比自己想象的还要坚定。"))
        // No < or & may remain, so tags and HTML entities must be stripped from the text.
        assertFalse(text.contains('<') || text.contains("&"))
    }

    @Test
    fun jsonSource() = assertNovel(read(site.sample("novel.json"), "novel.json", "青山"))

    @Test
    fun jsSourceUsesFetchAndDomBridge() {
        val r = read(site.sample("js_novel.js"), "js_novel.js", "青山")
        assertNovel(r)
        assertEquals("${site.baseUrl}/img/cover/n1.png", r.item.cover)
        // The last request, made by the JS source, must carry the site itself as Referer.
        assertEquals(site.baseUrl, site.requests.last().headers["Referer"])
    }

    @Test
    fun jsonRuleWithOnlyAnExtractionTargetReadsTheWholePage() {
        // Replacing #content@text with @text drops the selector, so the rule extracts the text of
        // the whole page, which must still contain the chapter's first line.
        val r = read(site.sample("novel.json").replace("#content@text", "@text"), "novel.json", "青山")
        assertTrue(r.content.novelText!!.contains("古道上的石板被无数双脚磨得发亮。"))
    }

    @Test
    fun legadoJsonBodySearchAndImagesGivenAsAList() {
        // POST 搜索的 JSON 正文原样带上关键词；正文规则把图片数组改写成逗号分隔的地址列表
        val raw = """{
          "bookSourceName": "桩站漫画（JSON 接口）", "bookSourceUrl": "${site.baseUrl}", "bookSourceType": 2,
          "searchUrl": "/comic/search,{\"method\":\"POST\",\"body\":\"{\\\"q\\\":\\\"{{key}}\\\"}\"}",
          "ruleSearch": { "bookList": ".book-item", "name": ".title@a@text", "bookUrl": "tag.a.0@href" },
          "ruleToc": { "chapterList": "id.chapters@tag.li", "chapterName": "a@text", "chapterUrl": "a@href##/book/##/api/book/" },
          "ruleContent": { "content": "$.data.images##[\\[\\]\"]" }
        }"""
        val comic = read(raw, "comic_api.json", "星海")
        assertEquals("星海旅人", comic.item.title)
        // The body must be exactly the JSON from searchUrl, with {{key}} replaced by 星海 and no
        // further encoding.
        assertEquals("{\"q\":\"星海\"}", site.requests.first { it.method == "POST" }.body)
        // The content rule strips brackets and quotes from the images array, leaving a
        // comma-separated list that must come back as four absolute image URLs for chapter 2.
        assertEquals((1..4).map { "${site.baseUrl}/img/c1/2/$it.png" }, comic.content.comicImages)
    }

    @Test
    fun legadoSingleSource() {
        val r = read(site.sample("legado_novel.json"), "legado_novel.json", "青山")
        assertNovel(r)
        assertEquals("${site.baseUrl}/img/cover/n1.png", r.item.cover)
        assertEquals("novel", r.item.extras["kind"])
        // tocUrl of ruleBookInfo is followed to the table-of-contents page
        assertTrue(site.requests.any { it.path == "/book/n1/toc" })
    }

    @Test
    fun legadoListFromTxtUrl() {
        val raw = site.sample("legado_list_url.txt")
        // The .txt sample holds a URL, so the import fetches a list of sources from the site;
        // which = 1 below picks the second source, the comic one.
        val novel = read(raw, "legado_list_url.txt", "青山")
        assertNovel(novel)
        assertTrue(site.requests.any { it.method == "POST" && it.path == "/novel/search" })
        assertEquals("小说", novel.item.extras["kind"])
        // table of contents and text come from the JSON API (tocUrl rewritten by ##regex##replacement)
        assertEquals("${site.baseUrl}/api/book/n1/2", novel.chapters[1].url)
        val comic = read(raw, "legado_list_url.txt", "星海", which = 1)
        assertEquals(SourceType.COMIC, comic.item.type)
        assertEquals("星海旅人", comic.item.title)
        val images = comic.content.comicImages!!
        // Here the images only need to be non-empty and to sit under chapter 2's image path.
        assertTrue(images.isNotEmpty() && images.all { it.startsWith("${site.baseUrl}/img/c1/2/") })
    }
}

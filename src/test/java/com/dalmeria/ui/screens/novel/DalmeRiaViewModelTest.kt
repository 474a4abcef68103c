/*
 * Tests the novel reader view model against the stub site. Chapter text comes from the site and
 * later from the cache once the site is down, saved scroll and page positions return only for the
 * same chapter, and failed or overtaken loads leave no stale text. setUp imports the source and
 * fetches the table of contents once, and each open builds a fresh view model and waits for a
 * settled load.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.screens.MediaTestSupport.settle
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DalmeRiaViewModelTest {
    private lateinit var site: StubSite
    private lateinit var item: MediaItem
    private lateinit var toc: List<ChapterItem>
    private val n1 = Catalogue.find("n1")!!

    @Before fun setUp() {
        site = StubSite.start()
        item = importAndFind(site, "novel.json", SourceType.NOVEL, n1.title)
        toc = runBlocking { container.contentRepository.chapterList(item) }
    }
    @After fun tearDown() = site.stop()

    /**
     * Returns only after loading ends with either text or an error, so the test always reads a
     * finished state.
     */
    private fun open(chapter: ChapterItem) = DalmeRiaViewModel(
        container.contentRepository, container.progressRepository, container.preferencesManager, container.chapterCacheRepository,
    ).apply {
        init(item, toc, chapter)
        awaitThat("chapter text") { !loading.value && (content.value.isNotBlank() || error.value != null) }
    }

    @Test fun chapterComesFromTheSiteThenFromTheCacheOnceTheSiteIsGone() {
        val online = open(toc[0])
        assertFalse(online.fromCache.value)
        n1.chapters[0].lines.forEach { assertTrue(it, online.content.value.contains(it)) }
        // Each catalogue line must appear in the content, with no <p> markup left in it.
        assertFalse(online.content.value.contains("<p>"))

        // With the site stopped, the second reader can only get text from the chapter cache.
        site.stop()
        val offline = open(toc[0])
        assertTrue(offline.fromCache.value)
        // The cached text must equal the text first fetched online.
        assertEquals(online.content.value, offline.content.value)
        // init 刷新已缓存章节标记
        awaitThat("cached marker") { toc[0].index in offline.cachedIndices.value }
    }

    @Test fun scrollAndPagePositionsComeBackInANewReaderOfTheSameChapter() {
        val first = open(toc[1])
        // A ratio of 0.4567 comes back as initialTextPosition 4567, the ratio times 10,000.
        first.saveScrollRatio(toc[1].index, 0.4567f)
        first.savePageIndex(toc[1].index, 3)
        // Waits until the page index is stored before the second reader opens and reads it back.
        awaitThat("progress saved") {
            runBlocking { container.progressRepository.getProgress(item.sourceId, item.id) }?.pageIndex == 3
        }
        val again = open(toc[1])
        assertEquals(4567, again.initialTextPosition.value)
        assertEquals(3, again.initialPageIndex.value)
        // 另一章从头读起
        val other = open(toc[2])
        assertEquals(0, other.initialTextPosition.value)
        assertEquals(0, other.initialPageIndex.value)
    }

    @Test fun aFailedOrOvertakenLoadLeavesNoOtherChaptersTextUnderTheChapter() {
        val vm = open(toc[0])
        // 站点出错：上一章的正文不留在这一章名下，「缓存本章」也就存不进错的正文
        vm.loadContent(toc[1].copy(url = "${site.baseUrl}/error"))
        awaitThat("error") { !vm.loading.value && vm.error.value != null }
        assertEquals("", vm.content.value)

        // 慢请求被后选的一章超过：晚到的旧答复不覆盖当前章节
        vm.loadContent(toc[1].copy(url = "${site.baseUrl}/slow?ms=800"))
        vm.loadContent(toc[2])
        awaitThat("chapter 3") { vm.content.value.contains(n1.chapters[2].lines[0]) }
        settle(1500)
        assertTrue(vm.content.value.contains(n1.chapters[2].lines[0]))
        assertNull(vm.error.value)
        assertFalse(vm.loading.value)
    }
}

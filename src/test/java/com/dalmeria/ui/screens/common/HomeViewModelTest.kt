/*
 * Checks the home screen's recent-reading list. Progress saved by a novel reader and by a comic
 * reader appears on separate type tabs, continuing the novel returns its chapter list and saved
 * chapter, and removing one entry leaves the other type's entry in place. The readers are only
 * init'ed, and HomeViewModel later reads their saved progress back through progressRepository.
 */
package com.dalmeria.ui.screens.common

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.screens.comic.ComicReaderViewModel
import com.dalmeria.ui.screens.novel.DalmeRiaViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {
    private lateinit var site: StubSite

    @Before fun setUp() { site = StubSite.start() }
    @After fun tearDown() = site.stop()

    @Test fun recentReadingsSplitByTypeResumeAtTheSavedChapterAndCanBeRemoved() {
        val novel = importAndFind(site, "novel.json", SourceType.NOVEL, Catalogue.find("n1")!!.title)
        val comic = importAndFind(site, "comic.json", SourceType.COMIC, Catalogue.find("c1")!!.title)
        val nch = runBlocking { container.contentRepository.chapterList(novel) }
        val cch = runBlocking { container.contentRepository.chapterList(comic) }
        // 阅读器读到小说第 2 章、漫画第 1 话，各自保存进度
        DalmeRiaViewModel(container.contentRepository, container.progressRepository, container.preferencesManager, container.chapterCacheRepository)
            .init(novel, nch, nch[1])
        ComicReaderViewModel(container.contentRepository, container.progressRepository, container.preferencesManager)
            .init(comic, cch, cch[0])
        // Both progress writes finish outside the test thread, so this waits until the novel's
        // chapterIndex and the comic's record are both stored.
        awaitThat("both progresses") {
            runBlocking { container.progressRepository.getProgress(novel.sourceId, novel.id)?.chapterIndex == nch[1].index &&
                container.progressRepository.getProgress(comic.sourceId, comic.id) != null }
        }

        val home = HomeViewModel(container.progressRepository, container.contentRepository)
        // setType picks which SourceType's readings recent shows, and each tab must list only its
        // own work.
        home.setType(SourceType.COMIC)
        awaitThat("comic tab") { home.recent.value.map { it.itemId } == listOf(comic.id) }
        home.setType(SourceType.NOVEL)
        awaitThat("novel tab") { home.recent.value.map { it.itemId } == listOf(novel.id) }
        assertEquals(nch[1].title, home.recent.value[0].chapterTitle)

        var got: Pair<List<ChapterItem>, ChapterItem?>? = null
        // continueReading answers through a callback with the chapter list and the target chapter.
        // got is filled once the main looper runs the callback.
        home.continueReading(home.recent.value[0]) { ch, target -> got = ch to target }
        awaitThat("continue reading") { got != null }
        assertEquals(nch, got!!.first)
        assertEquals(nch[1], got!!.second)

        // Removal acts on the novel tab. Switching back to comic then shows the comic entry still
        // present.
        home.removeRecent(home.recent.value[0])
        awaitThat("removed") { home.recent.value.isEmpty() }
        home.setType(SourceType.COMIC)
        awaitThat("comic stays") { home.recent.value.map { it.itemId } == listOf(comic.id) }
    }
}

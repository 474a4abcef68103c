/*
 * Checks the novel detail view model. It loads the chapter list from the stub site, downloads the
 * full book to one text file, still ends loading when the shelf lookup throws, and offers
 * change-source candidates only from other sources. loaded imports n1, builds the view model with
 * a chosen BookRepository and waits until chapters are present and loading is off.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.app
import com.dalmeria.ui.screens.MediaTestSupport.awaitDownload
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import java.io.File
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NovelDetailViewModelTest {
    private lateinit var site: StubSite
    private val n1 = Catalogue.find("n1")!!

    @Before fun setUp() { site = StubSite.start() }
    @After fun tearDown() = site.stop()

    /**
     * The shelf parameter lets a test pass in a failing repository.
     */
    private fun loaded(shelf: BookRepository = container.bookRepository): NovelDetailViewModel {
        val item = importAndFind(site, "novel.json", SourceType.NOVEL, n1.title)
        return NovelDetailViewModel(container.contentRepository, shelf, container.downloadManager).apply {
            load(item)
            awaitThat("chapters") { chapters.value.isNotEmpty() && !loading.value }
        }
    }

    @Test fun detailLoadsTheSitesChaptersAndDownloadWritesEveryChapter() {
        val vm = loaded()
        assertEquals(n1.chapters.map { it.title }, vm.chapters.value.map { it.title })

        vm.downloadBook()
        val done = awaitDownload(vm.download)
        assertTrue(done.message, done.success)
        // The download is a single .txt named after the title, and it must contain every chapter
        // title and line.
        val text = File(app.getExternalFilesDir(null), "downloads/novel/${n1.title}.txt").readText()
        n1.chapters.forEach { ch ->
            assertTrue(ch.title, text.contains(ch.title))
            ch.lines.forEach { assertTrue(it, text.contains(it)) }
        }
    }

    @Test fun aFailingShelfLookupStillEndsLoadingWithTheChapters() {
        // Delegates everything to the real repository except isCollected, which throws. Loading
        // must still finish with all chapters and report the book as not collected.
        val vm = loaded(object : BookRepository by container.bookRepository {
            override suspend fun isCollected(item: MediaItem): Boolean = throw IOException("disk I/O error")
        })
        assertEquals(n1.chapters.size, vm.chapters.value.size)
        assertFalse(vm.collected.value)
    }

    @Test fun changeSourceCandidatesComeOnlyFromOtherSources() {
        val vm = loaded()
        val own = vm.detail.value!!.sourceId
        // 同一站点的第二个书源（另一个名字）
        val other = importAndFind(site, "novel2.json", SourceType.NOVEL, n1.title,
            site.sample("novel.json").replace("桩站小说", "桩站小说二")).sourceId
        // Candidates must all come from another sourceId and carry the same title, and they must
        // include the newly imported source.
        vm.openChangeSource()
        awaitThat("candidates") { !vm.changeSourceLoading.value && vm.changeSourceCandidates.value.isNotEmpty() }
        val cands = vm.changeSourceCandidates.value
        assertTrue(cands.all { it.sourceId != own && it.title == n1.title })
        assertTrue(cands.any { it.sourceId == other })
    }
}

/*
 * Runs the comic reader and comic detail view models against a local StubSite serving catalogue
 * entry c1. The reader test pages from chapter 1's last page into chapter 2, checks that progress
 * is stored as a comic reading, and checks that an overtaken slow request leaves the later chapter
 * alone. The detail test downloads the whole work and counts the files written under the app's
 * external files folder.
 */
package com.dalmeria.ui.screens.comic

import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.app
import com.dalmeria.ui.screens.MediaTestSupport.awaitDownload
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.screens.MediaTestSupport.settle
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComicReaderAndDetailTest {
    /**
     * A fresh site is started in setUp and stopped in tearDown for each test.
     */
    private lateinit var site: StubSite
    /**
     * The catalogue entry holds the titles and page counts the stub site serves, and the test uses
     * them as the expected values.
     */
    private val c1 = Catalogue.find("c1")!!

    @Before fun setUp() { site = StubSite.start() }
    @After fun tearDown() = site.stop()

    @Test fun readerLoadsImagesGoesOnFromTheLastPageAndSavesComicProgress() {
        val item = importAndFind(site, "comic.json", SourceType.COMIC, c1.title)
        val chapters = runBlocking { container.contentRepository.chapterList(item) }
        val vm = ComicReaderViewModel(container.contentRepository, container.progressRepository, container.preferencesManager)

        vm.init(item, chapters, chapters[0])
        awaitThat("chapter 1 images") { vm.images.value.isNotEmpty() }
        // The expected URL list has one image per page at baseUrl/img/c1/<chapter>/<page>.png, so
        // a 3-page first chapter would give .../1/1.png through .../1/3.png.
        assertEquals((1..c1.chapters[0].pages).map { "${site.baseUrl}/img/c1/1/$it.png" }, vm.images.value)
        // 未设置过的漫画翻页模式是上下滚动（0），与阅读页、设置页的初值一致
        assertEquals(0, runBlocking { container.preferencesManager.comicPageModeFlow.first() })

        // 最后一页再翻 → 下一话
        vm.goToPage(vm.images.value.size - 1)
        // nextPage on the last index moves on to the next chapter instead of staying put.
        vm.nextPage()
        awaitThat("chapter 2 images") { vm.images.value.size == c1.chapters[1].pages }
        assertEquals(c1.chapters[1].title, vm.chapterTitle.value)

        // 进度按 "comic" 类型保存：出现在首页「漫画」最近阅读里，且停在第 2 话
        awaitThat("comic progress") {
            // The progress write lands later than init, so this polls until the stored
            // chapterIndex equals chapter 2's index.
            runBlocking { container.progressRepository.getProgress(item.sourceId, item.id) }?.chapterIndex == chapters[1].index
        }
        val recent = runBlocking { container.progressRepository.recentReadings(SourceType.COMIC) }
        assertTrue(recent.any { it.itemId == item.id && it.chapterTitle == c1.chapters[1].title })

        // 慢请求被后选的一话超过：晚到的旧答复不清掉当前这话的图片
        vm.loadContent(chapters[0].copy(url = "${site.baseUrl}/slow?ms=800"))
        vm.loadContent(chapters[2])
        awaitThat("chapter 3 images") { vm.images.value.size == c1.chapters[2].pages }
        // Waits 1500 ms of real time so the slow reply has certainly landed. The asserts then
        // prove it neither replaced the images nor set an error.
        settle(1500)
        assertEquals(c1.chapters[2].pages, vm.images.value.size)
        assertNull(vm.error.value)
    }

    @Test fun detailDownloadWritesEveryPageOfEveryChapter() {
        val vm = ComicDetailViewModel(container.contentRepository, container.bookRepository, container.downloadManager)
        vm.load(importAndFind(site, "comic.json", SourceType.COMIC, c1.title))
        awaitThat("chapters") { vm.chapters.value.size == c1.chapters.size && !vm.loading.value }
        // awaitDownload returns once isDownloading is false and a message is set. success carries
        // the result, and message serves as the failure text.
        vm.downloadComic()
        val done = awaitDownload(vm.download)
        assertTrue(done.message, done.success)
        // The test expects one file per page directly in downloads/comic/<title>, so the count
        // must equal the page total over all chapters. Every file must be non-empty.
        val pages = File(app.getExternalFilesDir(null), "downloads/comic/${c1.title}").listFiles()!!
        assertEquals(c1.chapters.sumOf { it.pages }, pages.size)
        assertTrue(pages.all { it.length() > 0 })
    }
}

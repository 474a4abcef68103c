/*
 * Drives the novel search view model over two sources imported from the stub site. It covers the
 * search counts, grouping of one book across sources, query history, shelf toggling and the
 * exact-match mode. The view model collects on the main thread, so the test pumps the main looper
 * itself through idleUntil.
 */
package com.dalmeria.ui.screens.novel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.DalmeRiaApp
import com.dalmeria.source.search.FuzzyMatch
import com.dalmeria.stubs.StubSite
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NovelSearchViewModelTest {
    private lateinit var site: StubSite

    @Before fun start() { site = StubSite.start() }

    @After fun stop() { site.stop() }

    /** 视图模型在主线程上收集，测试线程即主线程：轮流推进主 looper 直到条件成立。 */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        // Each round runs every task due on the main looper, then sleeps 20 ms so network answers
        // can arrive. The check fails after 15 s.
        val deadline = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun searchGroupsSameBookAcrossSourcesTracksProgressHistoryShelfAndExactMode() {
        val c = (ApplicationProvider.getApplicationContext<Context>() as DalmeRiaApp).container
        runBlocking {
            // Imports one native-format and one legado-format sample, and both must find 青山行记.
            c.sourceRepository.importSource(site.sample("novel.json"), "novel.json")
            c.sourceRepository.importSource(site.sample(LEGADO_SAMPLE), LEGADO_SAMPLE)
        }
        val vm = NovelSearchViewModel(c.contentRepository, c.preferencesManager, c.bookRepository)

        // The query carries surrounding spaces, and history must record it trimmed as "青山".
        vm.search(" 青山 ")
        idleUntil("search end") { vm.state.value.hasSearched && !vm.state.value.isSearching }
        val s = vm.state.value
        // Both counts equal the two imported sources: each one was searched.
        assertEquals(2, s.totalCount)
        assertEquals(2, s.searchedCount)
        // results hold one entry per source. groupDuplicates folds them into a single group
        // spanning two source ids.
        val groups = FuzzyMatch.groupDuplicates(s.results)
        assertEquals(listOf("青山行记"), groups.map { it.first().title })
        assertEquals(2, groups[0].map { it.sourceId }.distinct().size)
        idleUntil("history") { vm.history.value == listOf("青山") }

        val book = s.results.first()
        vm.toggleShelf(book)
        // Shelf keys take the form "sourceId|id".
        idleUntil("on shelf") { "${book.sourceId}|${book.id}" in vm.shelfKeys.value }

        // 精准模式按新模式重搜：书名不等于「青山」的结果全部丢弃
        vm.setFuzzy(false)
        idleUntil("exact search") { !vm.state.value.fuzzyEnabled && !vm.state.value.isSearching }
        assertTrue(vm.state.value.results.isEmpty())
    }

    private companion object {
        /**
         * The legado-format sample file, used both as the file to read and as the import name.
         */
        const val LEGADO_SAMPLE = "legado_novel.json"
    }
}

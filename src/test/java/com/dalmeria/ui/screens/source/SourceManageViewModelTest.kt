/*
 * Drives SourceManageViewModel over the app container's real source repository, with a local
 * StubSite serving sample sources and pages. It covers import from text, from URLs and from a .txt
 * file of URLs, then enabling, deleting, persistence and the availability test. View-model
 * coroutines run on the Robolectric main looper, so each action is followed by idling that looper
 * until a result message or state shows up. The message text tells success (导入成功) from failure
 * (导入失败).
 */
package com.dalmeria.ui.screens.source

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.DalmeRiaApp
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.source.manager.SourceManager
import com.dalmeria.stubs.StubSite
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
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
import org.robolectric.Shadows.shadowOf

/** Source import and management through SourceManageViewModel over the app container's repositories. */
@RunWith(RobolectricTestRunner::class)
class SourceManageViewModelTest {
    private lateinit var site: StubSite
    /**
     * A getter, so each access reads the container of the Application that Robolectric built for
     * the running test.
     */
    private val container get() = (ApplicationProvider.getApplicationContext<Context>() as DalmeRiaApp).container
    private lateinit var vm: SourceManageViewModel

    @Before fun start() {
        site = StubSite.start()
        // The same repository object is passed twice, once as the interface and once cast to
        // SourceRepositoryImpl. The cast throws if the container holds another implementation.
        vm = SourceManageViewModel(container.sourceRepository, container.sourceRepository as SourceRepositoryImpl)
    }

    @After fun stop() = site.stop()

    /** Runs the main looper (view-model coroutines) until [cond] holds. */
    private fun idleUntil(what: String, cond: () -> Boolean) {
        // Each round idles the main looper, then sleeps 10 ms so work on other threads, such as
        // HTTP downloads, can go on. After 15 seconds it fails, and the failure text includes the
        // current message.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what (message ${vm.message.value})" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Runs [action], waits for its result message and returns it. */
    private fun act(action: () -> Unit): String {
        // Clears the last message first; without this, the wait below could accept the previous
        // action's result straight away.
        vm.consumeMessage()
        action()
        // A message starting with 正在 still means in progress. A null message also keeps waiting,
        // because null == false is false.
        idleUntil("import") { !vm.loading.value && vm.message.value?.startsWith("正在") == false }
        // Refreshes the list after reading the message, and idles the looper so the refresh lands
        // before the test checks vm.sources.
        return vm.message.value!!.also { vm.refresh(); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun names() = vm.sources.value.map { it.name }.toSet()

    @Test fun importsEachFormatFromText() {
        // Relies on each newly imported source being last in vm.sources, so the format check looks
        // at the source just added.
        for ((file, format) in listOf("novel.json" to SourceFormat.JSON, JS to SourceFormat.JS, LEGADO to SourceFormat.LEGADO)) {
            val msg = act { vm.importSource(site.sample(file)) }
            assertTrue(msg, msg.startsWith("导入成功"))
            assertEquals(file, format, vm.sources.value.last().format)
        }
        val before = vm.sources.value.size
        // A Legado list file yields two sources in one import, so the count grows by exactly 2
        // from the size taken before.
        assertTrue(act { vm.importSource(site.sample(LEGADO_LIST)) }.startsWith("导入成功：2 个源"))
        assertEquals(before + 2, vm.sources.value.size)
        // 无法识别的文本给出失败消息，列表不变
        assertTrue(act { vm.importSource("not a source") }.startsWith("导入失败"))
        assertEquals(before + 2, vm.sources.value.size)
    }

    @Test fun importsFromUrlWithProgressAndKeepsEachUrlsSources() {
        val seen = CopyOnWriteArrayList<Float?>()
        // Dispatchers.Unconfined runs the collector on the emitting thread, so progress values are
        // recorded as they are emitted, not only when the looper is idled.
        val watch = CoroutineScope(Dispatchers.Unconfined).apply { launch { vm.downloadProgress.collect { seen += it } } }
        val msg = act { vm.importFromUrl("${site.baseUrl}/sources/$LEGADO") }
        watch.cancel()
        assertEquals("从网址导入成功：1 个源", msg)
        // Progress must have been above zero at some point, then reset to null with downloading
        // false once the download is done.
        assertTrue(seen.toString(), seen.any { it != null && it > 0f })
        assertNull(vm.downloadProgress.value)
        assertFalse(vm.downloading.value)
        // 第二个网址的首个源以其网址命名，不会顶替第一个网址导入的源
        assertEquals("从网址导入成功：2 个源", act { vm.importFromUrl("${site.baseUrl}/sources/$LEGADO_LIST") })
        assertEquals(3, vm.sources.value.size)
        // The id comes from the file name before its last dot: legado_list.json gives legado_list.
        // The first URL's source therefore keeps its own id.
        assertTrue(vm.sources.value.any { it.id == LEGADO_LIST.substringBeforeLast('.') })
        // 下载失败只给消息
        assertTrue(act { vm.importFromUrl("${site.baseUrl}/error") }.startsWith("导入失败"))
        assertEquals(3, vm.sources.value.size)
    }

    @Test fun importsTheSourcesAtAUrlGivenAsTextOrInATxtFile() {
        // The .txt sample holds the URL of a source list and is passed with its file name. The
        // import fetches that list, giving two sources. The next line pastes a bare URL, which is
        // fetched too, making 3 in all.
        assertTrue(act { vm.importSource(site.sample(URL_TXT), URL_TXT) }.startsWith("导入成功：2 个源"))
        assertTrue(act { vm.importSource("${site.baseUrl}/sources/novel.json") }.startsWith("导入成功：桩站小说"))
        assertEquals(3, vm.sources.value.size)
    }

    @Test fun deleteAndEnabledFlagOutliveANewRepository() {
        act { vm.importSource(site.sample("novel.json"), "novel.json") }
        act { vm.importSource(site.sample("comic.json"), "comic.json") }
        act { vm.importSource(site.sample("video.json"), "video.json") }
        val byId = vm.sources.value.associateBy { it.id }
        vm.toggleEnabled(byId.getValue("novel"))
        vm.deleteSource(byId.getValue("comic"))
        // Toggling and deleting run asynchronously, so the test waits until the list shows novel
        // disabled, comic gone and video still enabled.
        idleUntil("toggle and delete") { vm.sources.value.map { it.id to it.enabled }.toSet() == setOf("novel" to false, "video" to true) }

        // A new SourceRepositoryImpl, with a new SourceManager but the same DAO, can only see what
        // was written to the database. Matching sets therefore prove that the delete and the flag
        // were persisted.
        val fresh = SourceRepositoryImpl(SourceManager(), container.database.sourceDao())
        val restored = runBlocking { fresh.restoreSources(); fresh.getAllSources() }
        assertEquals(setOf("novel" to false, "video" to true), restored.map { it.id to it.enabled }.toSet())
    }

    @Test fun availabilityTestMarksASourceWhoseSiteFailsAndDisablesIt() {
        act { vm.importSource(site.sample("novel.json"), "novel.json") }
        // The copy sends its search to /error, which the stub answers with 500, and gets a new
        // name. Imported as broken.json, it is expected under id broken.
        val broken = site.sample("novel.json").replace("/novel/search?", "/error?").replace("桩站小说", "坏源")
        act { vm.importSource(broken, "broken.json") }
        vm.testSources()
        // Waits until both results are in and the set of sources still under test is empty.
        idleUntil("test results") { vm.testResults.value.size == 2 && vm.testing.value.isEmpty() }
        assertEquals(mapOf("novel" to true, "broken" to false), vm.testResults.value)
        assertEquals("检测完成：2 个源中 1 个疑似失效", vm.message.value)
        // Only the source whose test failed is turned off; novel stays enabled.
        act { vm.disableFailedSources() }
        assertEquals(setOf("novel" to true, "broken" to false), vm.sources.value.map { it.id to it.enabled }.toSet())
    }

    private companion object {
        const val JS = "js_novel.js"
        const val LEGADO = "legado_novel.json"
        const val LEGADO_LIST = "legado_list.json"
        const val URL_TXT = "legado_list_url.txt"
    }
}

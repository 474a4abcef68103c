/*
 * Exercises page turning in the novel reader under real Compose layout: volume keys, edge taps and
 * swipes, in page mode 1 and scroll mode 0. Each test imports the stub novel source, sets
 * preferences, hosts DalmeRiaScreen directly in MainActivity, then advances both the Compose test
 * clock and the main looper. Several tests check that a gesture does not also open the long-press
 * menu, which would show 复制本章.
 */
package com.dalmeria.ui.screens.novel

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeUp
import com.dalmeria.MainActivity
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.theme.DalmeRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 阅读页的翻页：音量键、点按两侧、滑动，翻页与滚动两种模式。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DalmeRiaScreenTest {
    /**
     * The rule launches MainActivity, and openReader then replaces its content with the reader
     * alone.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var site: StubSite
    private val n1 = Catalogue.find("n1")!!

    @Before fun startSite() { site = StubSite.start() }
    @After fun stopSite() { site.stop() }

    // 界面的动画与 delay 走 Compose 测试时钟，view model 的协程走主线程 looper：两者一起推进
    private fun waitFor(what: String, cond: () -> Boolean) = awaitThat(what) { compose.mainClock.advanceTimeBy(100); cond() }

    /**
     * Substring match, so page counters and labels are found inside longer texts.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Sends a full press, key down then key up, through the activity on the UI thread, so the
     * screen receives it like a hardware volume key.
     */
    private fun volume(keyCode: Int) = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    /**
     * Set by openReader and read later by tests that check the saved progress.
     */
    private lateinit var item: MediaItem

    /** Shows the reader on chapter 1 of n1 in [pageMode], after [prefs] are set, with volume keys turning pages. */
    private fun openReader(pageMode: Int, prefs: suspend PreferencesManager.() -> Unit = {}): DalmeRiaViewModel {
        // Page mode and volume-key paging are stored before the view model exists. prefs runs
        // after them so a test can add font settings, and the reader starts with all of them.
        item = importAndFind(site, "novel.json", SourceType.NOVEL, n1.title)
        val toc = runBlocking {
            container.preferencesManager.setNovelPageMode(pageMode)
            container.preferencesManager.setNovelVolumePage(true)
            container.preferencesManager.prefs()
            container.contentRepository.chapterList(item)
        }
        val vm = DalmeRiaViewModel(container.contentRepository, container.progressRepository, container.preferencesManager, container.chapterCacheRepository)
        compose.runOnUiThread {
            compose.activity.setContent { DalmeRiaTheme { DalmeRiaScreen(vm, item, toc, toc[0]) {} } }
        }
        // Waits for the chapter text and for the view model to report the mode and the volume
        // flag. A key event sent earlier could arrive before volume paging is active.
        waitFor("first chapter") { shows(n1.chapters[0].lines[0]) && vm.pageMode.value == pageMode && vm.volumePage.value }
        return vm
    }

    @Test fun volumeKeysTurnPagesIntoTheNextChapterAndBack() {
        openReader(pageMode = 1)
        // "1/1": chapter 1 fits on a single page at this screen size.
        waitFor("one page") { shows("1/1") }
        // Chapter 1 was just fetched from the site, so no cache label may show yet.
        check(!shows("缓存"))

        volume(KeyEvent.KEYCODE_VOLUME_DOWN)
        // The first press may land on a lead-in page or straight in chapter 2, and the test
        // accepts either.
        waitFor("lead page") { shows("继续翻页进入下一章") || shows(n1.chapters[1].lines[0]) }
        waitFor("second chapter") { shows(n1.chapters[1].lines[0]) && shows(n1.chapters[1].title) }

        volume(KeyEvent.KEYCODE_VOLUME_UP)
        // Paging back must show chapter 1 again, this time with the 缓存 label.
        waitFor("first chapter from the cache") { shows(n1.chapters[0].lines[0]) && shows("缓存") }
    }

    @Test fun inScrollModeAChapterThatFitsOnScreenGoesOnWithTheVolumeKey() {
        openReader(pageMode = 0)
        // The chapter fits on one screen in scroll mode, so there is nothing to scroll and volume
        // down moves to the next chapter.
        volume(KeyEvent.KEYCODE_VOLUME_DOWN)
        waitFor("second chapter") { shows(n1.chapters[1].lines[0]) }
    }

    @Test fun aQuickSecondTapOnAnEdgeIsNoCenterTap() {
        val vm = openReader(pageMode = 1)
        // 第一章首页点左侧两下：没有上一章可翻，也不应被当成点中间而呼出菜单
        compose.onRoot().performTouchInput {
            // 20 px right of the left-centre point lies in the left tap zone. The second tap
            // follows 100 ms later, close enough to count as a quick repeat.
            click(centerLeft + Offset(20f, 0f))
            advanceEventTime(100)
            click(centerLeft + Offset(20f, 0f))
        }
        // A condition that is already true still advances the clock by one step, letting pending
        // tap handling run before the menu is checked.
        waitFor("taps handled") { true }
        assertFalse(vm.showMenu.value)
    }

    /**
     * A shorter screen, with the larger font and line height set below, spreads chapter 1 over two
     * pages.
     */
    @Test @Config(qualifiers = "w411dp-h560dp-xxhdpi")
    fun aSlowSwipeTurnsThePageRemembersItAndIsNoLongPress() {
        openReader(pageMode = 1) { setNovelFontSize(26f); setNovelLineHeight(2.4f) }
        waitFor("two pages") { shows("1/2") }
        // The swipe takes 1500 ms. It must still turn the page, stored as zero-based pageIndex 1,
        // and must not count as a long press.
        compose.onRoot().performTouchInput { swipeLeft(durationMillis = 1500) }
        waitFor("second page remembered") {
            runBlocking { container.progressRepository.getProgress(item.sourceId, item.id) }?.pageIndex == 1
        }
        assertFalse(shows("复制本章"))
    }

    @Test @Config(qualifiers = "w411dp-h560dp-xxhdpi")
    fun aQuickScrollInScrollModeIsNoLongPress() {
        openReader(pageMode = 0) { setNovelFontSize(26f); setNovelLineHeight(2.4f) }
        // A 300 ms upward swipe scrolls the text and must not open the long-press menu.
        compose.onRoot().performTouchInput { swipeUp(durationMillis = 300) }
        waitFor("scroll settled") { true }
        assertFalse(shows("复制本章"))
    }
}

package com.dalmeria.ui.screens.novel

import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.Catalogue
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.screens.MediaTestSupport.importAndFind
import com.dalmeria.ui.theme.DalmeRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** 翻页模式 + 音量键：翻过末页后的引导页进入下一章，章首上翻回到上一章（此时正文来自缓存）。 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DalmeRiaScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var site: StubSite
    private val n1 = Catalogue.find("n1")!!

    @Before fun startSite() { site = StubSite.start() }
    @After fun stopSite() { site.stop() }

    // 界面的动画与 delay 走 Compose 测试时钟，view model 的协程走主线程 looper：两者一起推进
    private fun waitFor(what: String, cond: () -> Boolean) = awaitThat(what) { compose.mainClock.advanceTimeBy(100); cond() }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun volume(keyCode: Int) = compose.runOnUiThread {
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        compose.activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    }

    @Test fun volumeKeysTurnPagesIntoTheNextChapterAndBack() {
        val item = importAndFind(site, "novel.json", SourceType.NOVEL, n1.title)
        val toc = runBlocking {
            container.preferencesManager.setNovelPageMode(1)
            container.preferencesManager.setNovelVolumePage(true)
            container.contentRepository.chapterList(item)
        }
        val vm = DalmeRiaViewModel(container.contentRepository, container.progressRepository, container.preferencesManager, container.chapterCacheRepository)
        compose.runOnUiThread {
            compose.activity.setContent { DalmeRiaTheme { DalmeRiaScreen(vm, item, toc, toc[0]) {} } }
        }
        waitFor("first chapter") { shows(n1.chapters[0].lines[0]) && shows("1/1") && vm.pageMode.value == 1 && vm.volumePage.value }
        check(!shows("缓存"))

        volume(KeyEvent.KEYCODE_VOLUME_DOWN)
        waitFor("lead page") { shows("继续翻页进入下一章") || shows(n1.chapters[1].lines[0]) }
        waitFor("second chapter") { shows(n1.chapters[1].lines[0]) && shows(n1.chapters[1].title) }

        volume(KeyEvent.KEYCODE_VOLUME_UP)
        waitFor("first chapter from the cache") { shows(n1.chapters[0].lines[0]) && shows("缓存") }
    }
}

package com.dalmeria.ui.screens.novel

import android.graphics.Bitmap
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.StubSite
import com.dalmeria.ui.screens.MediaTestSupport.awaitThat
import com.dalmeria.ui.screens.MediaTestSupport.container
import com.dalmeria.ui.theme.DalmeRiaTheme
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.repository.ContentRepository

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ZzReaderShots {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private fun waitFor(what: String, cond: () -> Boolean) = awaitThat(what) { compose.mainClock.advanceTimeBy(100); cond() }
    private fun shot(name: String) {
        val out = File("/tmp/reader_shots/$name.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { compose.activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun shots() {
        val site = StubSite.start()
        val ids = runBlocking { container.sourceRepository.importSource(site.sample("novel.json"), "novel.json").map { it.id } }
        val item = runBlocking { container.contentRepository.search(SourceType.NOVEL, "青山行记").first { it.sourceId in ids } }
        val real = runBlocking { container.contentRepository.chapterList(item) }
        val long = (1..30).joinToString("\n") { "\u3000\u3000第${it}段。" + "山风吹过古道，少年抬头看见远处的城墙，心里想着城里的灯火。".repeat(it % 4 + 1) }
        val repo = object : ContentRepository by container.contentRepository {
            override suspend fun content(chapter: ChapterItem) = ContentResult.novel(long)
        }
        runBlocking { container.preferencesManager.setNovelPageMode(1); container.preferencesManager.setNovelParagraphSpacing(8f) }
        val vm = DalmeRiaViewModel(repo, container.progressRepository, container.preferencesManager, null)
        compose.runOnUiThread { compose.activity.setContent { DalmeRiaTheme { DalmeRiaScreen(vm, item, real, real[0]) {} } } }
        waitFor("page") { compose.onAllNodesWithText("1/", substring = true).fetchSemanticsNodes().isNotEmpty() }
        shot("page1")
        compose.runOnUiThread { vm.volumeNextPage() }
        repeat(20) { compose.mainClock.advanceTimeBy(100) }
        shot("page2")
        compose.runOnUiThread { vm.toggleMenu(); vm.setMenuTab(2) }
        repeat(5) { compose.mainClock.advanceTimeBy(100) }
        shot("menu_settings")
        compose.runOnUiThread { vm.setMenuTab(1) }
        repeat(5) { compose.mainClock.advanceTimeBy(100) }
        shot("menu_appearance")
        compose.runOnUiThread { vm.setMenuTab(0) }
        repeat(5) { compose.mainClock.advanceTimeBy(100) }
        shot("menu_toc")
        compose.runOnUiThread { vm.toggleMenu(); vm.setPageMode(0) }
        repeat(20) { compose.mainClock.advanceTimeBy(100) }
        shot("scroll")
        compose.runOnUiThread { vm.openChangeSource() }
        repeat(20) { compose.mainClock.advanceTimeBy(100) }
        shot("changesource")
        site.stop()
    }
}

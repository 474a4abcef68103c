/*
 * Walks the source screens inside MainActivity against a StubSite. It imports one source by URL,
 * one by pasted text and two through a picked .txt file of URLs, then goes back to the list and
 * batch-deletes one source. The system document picker never appears: Robolectric shadows record
 * the launch intent, serve the document's bytes and name, and return the chosen Uri.
 */
package com.dalmeria.ui.screens.source

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.dalmeria.MainActivity
import com.dalmeria.stubs.StubSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.BaseCursor

/** From MainActivity: home → 书源 → 导入源 by URL, text and a picked file, back to the list, batch delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class SourceScreensUiTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var site: StubSite

    @Before fun startSite() { site = StubSite.start() }
    @After fun stopSite() = site.stop()

    /**
     * Matches by substring, so messages with more text after the expected part still count, and
     * allows 15 s for imports that fetch over HTTP.
     */
    private fun waitForText(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun importsByUrlTextAndFileThenBatchDeletes() {
        compose.onNodeWithContentDescription("书源").performClick()
        // Searches the unmerged semantics tree, so the label is found even inside a node whose
        // children's semantics are merged.
        compose.onNodeWithText("导入源", useUnmergedTree = true).performClick()

        compose.onNodeWithText("书源网址").performTextInput("${site.baseUrl}/sources/legado_novel.json")
        compose.onNodeWithText("下载并导入").performClick()
        waitForText("从网址导入成功：1 个源")

        compose.onNodeWithText("文本").performClick()
        compose.onNodeWithText("源内容").performTextInput(site.sample("novel.json"))
        compose.onNodeWithText("导入").performClick()
        waitForText("导入成功：桩站小说（NOVEL）")

        // 文件：系统选择器返回一个 content:// 文档（.txt，内容是书源列表的网址）
        compose.onNodeWithText("文件").performClick()
        val doc = Uri.parse("content://docs.stub/document/1")
        // The resolver is primed before the picker opens. Reading the Uri returns the sample's
        // bytes, and the cursor moves to its first row and answers every column with the file
        // name, so the screen sees a .txt document.
        shadowOf(compose.activity.contentResolver).run {
            registerInputStream(doc, site.sample("legado_list_url.txt").byteInputStream())
            setCursor(doc, object : BaseCursor() {
                override fun moveToFirst() = true
                override fun getString(columnIndex: Int) = "legado_list_url.txt"
                override fun close() {}
            })
        }
        compose.onNodeWithText("选择文件").performClick()
        // Robolectric records the picker launch instead of showing it. The test checks that the
        // action is ACTION_OPEN_DOCUMENT, then hands back the primed Uri as if the user had picked
        // it.
        val picker = shadowOf(compose.activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(compose.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(doc))
        waitForText("导入成功：2 个源")

        compose.onNodeWithContentDescription("返回").performClick()
        // One source by URL, one by text and two from the file give 4 in the title. Deleting 桩站小说
        // then leaves 3.
        waitForText("源管理（4）")
        compose.onNodeWithText("多选").performClick()
        compose.onNodeWithText("桩站小说").performClick()
        compose.onNodeWithText("已选 1 个源").assertExists()
        compose.onNodeWithText("删除").performClick()
        waitForText("源管理（3）")
        // Counts over all nodes, so any remaining copy of the deleted name fails the test.
        compose.onAllNodesWithText("桩站小说").assertCountEquals(0)
    }
}

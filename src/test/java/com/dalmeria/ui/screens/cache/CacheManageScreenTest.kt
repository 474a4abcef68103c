/*
 * Checks the cache-management screen reached from 设置. The screen lists cached works with a
 * per-type chapter count and byte size plus a total, asks for confirmation before deleting one
 * work, and can clear everything. The cache is written straight through chapterCacheRepository
 * before navigation, so the screen sees it on its first load.
 */
package com.dalmeria.ui.screens.cache

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.dalmeria.MainActivity
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.ui.screens.MediaTestSupport.container
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** 设置 → 缓存管理: the screen and CacheManageViewModel over the chapter cache. */
@RunWith(RobolectricTestRunner::class)
class CacheManageScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Waits up to 15 s for any node whose text matches text.
     */
    private fun await(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun listsBooksWithCountAndSizeRemovesOneAfterConfirmingThenClearsAll() {
        val cache = container.chapterCacheRepository
        val a = MediaItem(id = "a", title = "青山行记", type = SourceType.NOVEL, sourceId = "s")
        val b = MediaItem(id = "b", title = "星海旅人", type = SourceType.COMIC, sourceId = "s")
        runBlocking {
            // The comic gets one chapter whose content "img" is 3 bytes, which gives its "3 B".
            cache.saveCache(b, 0, "第1话", "c0", "img")
            Thread.sleep(5) // 最近缓存的排在前面：青山行记在第一行
            (0..2).forEach { cache.saveCache(a, it, "第${it + 1}章", "u$it", "正文$it") } // 7 bytes each (UTF-8)
        }
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("缓存管理").performScrollTo().performClick()
        // Three novel chapters of 7 bytes each make 21 B, and with the comic the totals are 4
        // chapters and 21 + 3 = 24 B.
        await("小说 · 已缓存 3 章 · 21 B")
        compose.onNodeWithText("漫画 · 已缓存 1 章 · 3 B").assertExists()
        compose.onNodeWithText("共 4 章 · 24 B").assertExists()

        // 取消不删；确认后只删这一本
        val removeA = compose.onAllNodesWithContentDescription("删除缓存")[0]
        removeA.performClick()
        // Cancelling the dialog must leave the row in place.
        compose.onNodeWithText("取消").performClick()
        compose.onNodeWithText("青山行记").assertExists()
        removeA.performClick()
        compose.onNodeWithText("删除《青山行记》已缓存的 3 章？").assertExists()
        // Confirming deletes only this work, so the totals drop to the comic's 1 chapter and 3 B.
        compose.onNodeWithText("删除").performClick()
        await("共 1 章 · 3 B")
        compose.onNodeWithText("青山行记").assertDoesNotExist()

        // 清空全部 also asks for confirmation with the same 删除 button. Afterwards the button itself
        // disappears and the repository count is 0.
        compose.onNodeWithText("清空全部").performClick()
        compose.onNodeWithText("删除").performClick()
        await("暂无缓存")
        compose.onNodeWithText("清空全部").assertDoesNotExist()
        assertEquals(0, runBlocking { cache.totalCount() })
    }
}

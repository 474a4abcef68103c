/*
 * Restores saved reading progress for one chapter into the view model, then refreshes cached
 * indices and loads that chapter. Saved text and page positions are used only when the saved
 * chapter URL matches this chapter; otherwise both reset to zero.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

internal class InitLoader(
    private val chapter: ChapterItem,
    private val model: DalmeRiaViewModel,
    private val item: MediaItem
) {
    suspend fun load() {
                // Any failure reading progress counts as no saved progress; cancellation stops the load.
                val saved = try {
                    model.progressRepository.getProgress(item.sourceId, item.id)
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    null
                }

                // Example: a saved text position of 12000 for this chapter becomes 10000, while a
                // saved position of 0 takes the else branch.
                if (saved != null && saved.chapterUrl == chapter.url && saved.textPosition > 0) {
                    model.lastTextPosition = saved.textPosition.coerceIn(0, 10000)
                    model._initialTextPosition.value = model.lastTextPosition
                } else {
                    model.lastTextPosition = 0
                    model._initialTextPosition.value = 0
                }

                // The page index is checked on its own, so a saved text position of 0 can still
                // restore a page.
                if (saved != null && saved.chapterUrl == chapter.url && saved.pageIndex > 0) {
                    model.lastPageIndex = saved.pageIndex.coerceAtLeast(0)
                    model._initialPageIndex.value = model.lastPageIndex
                } else {
                    model.lastPageIndex = 0
                    model._initialPageIndex.value = 0
                }

                // 重新加载缓存索引
                model.refreshCachedIndices()
                model.loadChapter(chapter)
            }
}

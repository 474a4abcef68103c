/*
 * Holds chapter lists in a process-wide map keyed by item id, so screens can share them without
 * putting them in a route. A repeat put replaces the list, and a miss returns an empty list.
 */
package com.dalmeria.ui.navigation

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem

/**
 * 简单的内存缓存：按条目 id 保存章节列表。
 */
object NavCache {
    private val chapterCache = mutableMapOf<String, List<ChapterItem>>()

    fun putChapters(item: MediaItem, chapters: List<ChapterItem>) {
        chapterCache[item.id] = chapters
    }

    fun getChapters(item: MediaItem): List<ChapterItem> = chapterCache[item.id] ?: emptyList()

    fun clearChapters(item: MediaItem) {
        chapterCache.remove(item.id)
    }
}

/*
 * Stores the chapter's text in the cache repository, then refreshes the view model's cached
 * indices.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.ChapterCacheRepository

suspend fun cacheCurrentChapter(
    repository: ChapterCacheRepository,
    item: MediaItem,
    chapter: ChapterItem,
    text: String,
    model: DalmeRiaViewModel,
) {
    // Any failure from saveCache is caught and dropped, so the refresh runs only after a
    // successful save.
    runCatching {
        repository.saveCache(
            item,
            chapter.index,
            chapter.title,
            chapter.url,
            text,
        )
    }.onSuccess {
        model.refreshCachedIndices()
    }
}

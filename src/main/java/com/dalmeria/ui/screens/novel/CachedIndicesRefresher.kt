/*
 * Copies one item's cached chapter indices into view model state.
 */
package com.dalmeria.ui.screens.novel

import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.ChapterCacheRepository

/** 刷新已缓存章节索引，失败时保持原值 */
internal suspend fun refreshCachedIndices(
    cache: ChapterCacheRepository,
    item: MediaItem,
    viewModel: DalmeRiaViewModel,
) {
    // A thrown lookup leaves the previous value in place.
    runCatching { cache.cachedIndices(item.sourceId, item.id) }
        .onSuccess { viewModel._cachedIndices.value = it }
}

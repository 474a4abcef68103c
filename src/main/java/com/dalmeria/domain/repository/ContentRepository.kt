package com.dalmeria.domain.repository

import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SearchState
import com.dalmeria.domain.model.SourceType
import kotlinx.coroutines.flow.Flow

/**
 * Looks up items, chapter lists and chapter content from sources; search pages default to 1.
 */
interface ContentRepository {
    suspend fun search(type: SourceType, keyword: String, page: Int = 1): List<MediaItem>

    /** fan the keyword out across the sources of type [type], at most [concurrency] at a time,
     *  streaming the results and the search progress. */
    fun searchWithProgress(
        type: SourceType,
        keyword: String,
        page: Int = 1,
        concurrency: Int = 6,
        fuzzyEnabled: Boolean = true,
    ): Flow<SearchState>

    suspend fun detail(item: MediaItem): MediaItem

    suspend fun chapterList(item: MediaItem): List<ChapterItem>

    /**
     * Returns a ContentResult for one chapter rather than plain text.
     */
    suspend fun content(chapter: ChapterItem): ContentResult
}

/*
 * Contract a content source implements: search by keyword, load an item's detail, list its
 * chapters, then fetch one chapter's content.
 */
package com.dalmeria.domain.model

import com.dalmeria.core.network.NetworkException
import java.io.IOException

interface SourceAdapter {
    val info: SourceInfo

    /**
     * Network and I/O failures are declared so Java callers see them; the page defaults to 1.
     */
    @Throws(NetworkException::class, IOException::class)
    suspend fun search(keyword: String, page: Int = 1): List<MediaItem>

    @Throws(NetworkException::class, IOException::class)
    suspend fun detail(item: MediaItem): MediaItem

    @Throws(NetworkException::class, IOException::class)
    suspend fun chapterList(item: MediaItem): List<ChapterItem>

    @Throws(NetworkException::class, IOException::class)
    suspend fun content(chapter: ChapterItem): ContentResult

    /**
     * Defaults to true, so an adapter that does not override it always reports success.
     */
    suspend fun test(): Boolean = true
}

package com.dalmeria.domain.repository

import com.dalmeria.domain.model.MediaItem

/** Per-chapter cached text plus a per-book index (count/size/time). */
interface ChapterCacheRepository {
    /** The cached text for this chapter, or null if not cached. */
    suspend fun getCached(sourceId: String, itemId: String, chapterIndex: Int): String?

    /** indices cached for this book. */
    suspend fun cachedIndices(sourceId: String, itemId: String): Set<Int>

    /**
     * Count for one book; totalCount and totalSize take no book and so span the whole cache.
     */
    suspend fun cachedCount(sourceId: String, itemId: String): Int
    suspend fun totalCount(): Int
    suspend fun totalSize(): Long

    /** per cached book, grouping its cached chapters. */
    suspend fun cacheBooks(): List<BookCacheSummary>

    /**
     * Stores one chapter's text with its title and url, keyed by the item's book and chapterIndex.
     */
    suspend fun saveCache(
        item: MediaItem, chapterIndex: Int, chapterTitle: String, chapterUrl: String, content: String
    )

    suspend fun removeChapter(sourceId: String, itemId: String, chapterIndex: Int)
    suspend fun removeBook(sourceId: String, itemId: String)
    suspend fun clearAll()
}

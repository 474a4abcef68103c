/*
 * Stores and reads cached chapter text keyed by source id, item id and chapter index, turning
 * domain items into DAO rows and DAO summary rows into domain summaries. Blank text is never
 * written, and a blank stored text reads back as null, so a cached chapter always means non-blank
 * content. Every other method passes its call to the DAO, at most converting the result's type.
 */
package com.dalmeria.data.repository

import com.dalmeria.data.database.ChapterCacheDao
import com.dalmeria.data.model.ChapterCacheEntity
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookCacheSummary
import com.dalmeria.domain.repository.ChapterCacheRepository

class ChapterCacheRepositoryImpl(private val dao: ChapterCacheDao) : ChapterCacheRepository {

    /**
     * A row whose content is blank gives the same null as a missing row, so callers treat both as
     * not cached.
     */
    override suspend fun getCached(sourceId: String, itemId: String, chapterIndex: Int): String? =
        dao.get(sourceId, itemId, chapterIndex)?.content?.takeIf { it.isNotBlank() }

    override suspend fun cachedIndices(sourceId: String, itemId: String): Set<Int> =
        dao.cachedIndices(sourceId, itemId).toSet()

    override suspend fun cachedCount(sourceId: String, itemId: String): Int =
        dao.countOf(sourceId, itemId)

    override suspend fun saveCache(
        item: MediaItem,
        chapterIndex: Int,
        chapterTitle: String,
        chapterUrl: String,
        content: String,
    ) {
        // Returns before any DAO call, so blank text neither creates a row nor touches one already
        // stored.
        if (content.isBlank()) return
        // Size is the UTF-8 byte count of the content rather than its character count, so "é"
        // counts 2; cachedAt is the current wall-clock time in milliseconds.
        dao.insert(
            ChapterCacheEntity(
                sourceId = item.sourceId,
                itemId = item.id,
                itemTitle = item.title,
                itemType = typeName(item.type),
                chapterIndex = chapterIndex,
                chapterTitle = chapterTitle,
                chapterUrl = chapterUrl,
                content = content,
                size = content.toByteArray().size.toLong(),
                cachedAt = System.currentTimeMillis(),
            )
        )
    }

    override suspend fun removeChapter(sourceId: String, itemId: String, chapterIndex: Int) =
        dao.deleteChapter(sourceId, itemId, chapterIndex)

    override suspend fun removeBook(sourceId: String, itemId: String) = dao.deleteBook(sourceId, itemId)

    override suspend fun clearAll() = dao.clearAll()

    override suspend fun totalSize(): Long = dao.totalSize()

    override suspend fun totalCount(): Int = dao.totalCount()

    override suspend fun cacheBooks(): List<BookCacheSummary> =
        dao.cacheBooks().map {
            // A null title or type in the summary row becomes an empty string, because
            // BookCacheSummary takes non-null strings.
            BookCacheSummary(
                sourceId = it.sourceId,
                itemId = it.itemId,
                itemTitle = it.itemTitle ?: "",
                itemType = it.itemType ?: "",
                chapterCount = it.chapterCount,
                totalSize = it.totalSize,
                lastCachedAt = it.lastCachedAt,
            )
        }

    /**
     * The when has no else branch, so a new SourceType value stops this from compiling until it
     * gets a key here; the keys match those ProgressRepositoryImpl uses as its type filter.
     */
    private fun typeName(type: SourceType): String = when (type) {
        SourceType.NOVEL -> "novel"
        SourceType.COMIC -> "comic"
        SourceType.VIDEO -> "video"
    }
}

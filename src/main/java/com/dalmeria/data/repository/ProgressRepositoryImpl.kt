/*
 * Keeps one reading position for each source and item pair through a DAO and maps rows to and from
 * domain objects. saveProgress builds a full entity from its arguments on every call, and
 * getProgress turns that row back into a ReadingProgress. recentReadings turns an optional
 * SourceType into the lowercase key string the DAO filters on, then maps each row to a
 * RecentReading, filling missing fields with fallbacks.
 */
package com.dalmeria.data.repository

import com.dalmeria.data.database.ProgressDao
import com.dalmeria.data.model.ProgressEntity
import com.dalmeria.domain.model.RecentReading
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ProgressRepository
import com.dalmeria.domain.repository.ReadingProgress

class ProgressRepositoryImpl(private val progressDao: ProgressDao) : ProgressRepository {
    override suspend fun saveProgress(
        sourceId: String,
        itemId: String,
        chapterUrl: String,
        chapterTitle: String,
        chapterIndex: Int,
        textPosition: Int,
        playPositionMs: Long,
        itemType: String,
        itemTitle: String,
        itemCover: String?,
        itemAuthor: String?,
        pageIndex: Int,
        totalChapter: Int,
    ) {
        // updatedAt is not passed here, so its value is whatever ProgressEntity sets for itself;
        // the text, page and playback positions are all stored on every save, whatever the item
        // type.
        progressDao.insert(
            ProgressEntity(
                sourceId = sourceId,
                itemId = itemId,
                itemType = itemType,
                itemTitle = itemTitle,
                itemCover = itemCover,
                itemAuthor = itemAuthor,
                chapterUrl = chapterUrl,
                chapterTitle = chapterTitle,
                chapterIndex = chapterIndex,
                totalChapter = totalChapter,
                textPosition = textPosition,
                pageIndex = pageIndex,
                playPositionMs = playPositionMs,
            )
        )
    }

    /**
     * Gives null when no row exists for the pair; otherwise every stored position field is copied
     * unchanged.
     */
    override suspend fun getProgress(sourceId: String, itemId: String): ReadingProgress? =
        progressDao.get(sourceId, itemId)?.let {
            ReadingProgress(
                chapterUrl = it.chapterUrl,
                chapterTitle = it.chapterTitle,
                chapterIndex = it.chapterIndex,
                textPosition = it.textPosition,
                playPositionMs = it.playPositionMs,
                pageIndex = it.pageIndex,
                updatedAt = it.updatedAt,
                totalChapter = it.totalChapter,
            )
        }

    override suspend fun removeProgress(sourceId: String, itemId: String) =
        progressDao.delete(sourceId, itemId)

    override suspend fun recentReadings(type: SourceType?): List<RecentReading> {
        // An empty key selects every type
        val typeKey = when (type) {
            null -> ""
            // These keys match the itemType strings that ChapterCacheRepositoryImpl writes for the
            // same types.
            SourceType.NOVEL -> "novel"
            SourceType.COMIC -> "comic"
            SourceType.VIDEO -> "video"
        }
        // A null title falls back to the chapter title, a null detailUrl falls back to the item
        // id, and whenever SourceType.fromString returns null the reading is typed as NOVEL.
        return progressDao.recentReadings(typeKey)
            .map { row ->
                RecentReading(
                    sourceId = row.sourceId,
                    itemId = row.itemId,
                    title = row.title ?: row.chapterTitle,
                    cover = row.cover,
                    author = row.author,
                    type = SourceType.fromString(row.type ?: "") ?: SourceType.NOVEL,
                    detailUrl = row.detailUrl ?: row.itemId,
                    chapterTitle = row.chapterTitle,
                    chapterIndex = row.chapterIndex,
                    totalChapter = row.totalChapter,
                    updatedAt = row.updatedAt,
                )
            }
    }
}

/*
 * Declares suspend storage for one item's reading or playback progress, keyed by source id and
 * item id. Each save also carries item details such as title, cover and author next to the
 * position. The recent-reading list takes an optional source type.
 */
package com.dalmeria.domain.repository

import com.dalmeria.domain.model.RecentReading
import com.dalmeria.domain.model.SourceType

/**
 * 进度仓库：按 sourceId + itemId 记录/恢复阅读或播放进度，提供最近阅读
 */
interface ProgressRepository {
    suspend fun recentReadings(type: SourceType? = null): List<RecentReading>

    suspend fun getProgress(sourceId: String, itemId: String): ReadingProgress?

    suspend fun saveProgress(
        sourceId: String,
        itemId: String,
        chapterUrl: String,
        chapterTitle: String,
        chapterIndex: Int = 0,
        textPosition: Int = 0,
        playPositionMs: Long = 0L,
        itemType: String = "",
        itemTitle: String = "",
        itemCover: String? = null,
        itemAuthor: String? = null,
        pageIndex: Int = 0,
        totalChapter: Int = 0
    )

    suspend fun removeProgress(sourceId: String, itemId: String)
}

package com.dalmeria.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index (the one MIGRATION_6_7 creates) keeps one row per sourceId, itemId and chapterIndex.
 */
@Entity(
    tableName = "chapter_cache",
    indices = [Index(value = ["sourceId", "itemId", "chapterIndex"], unique = true)]
)
data class ChapterCacheEntity(
    @PrimaryKey(autoGenerate = true) val cacheId: Long = 0,
    val sourceId: String,
    val itemId: String,
    val itemTitle: String = "",
    val itemType: String = "",
    val chapterIndex: Int,
    val chapterTitle: String = "",
    val chapterUrl: String = "",
    val content: String = "",
    val size: Long = 0,
    val cachedAt: Long = System.currentTimeMillis()
)

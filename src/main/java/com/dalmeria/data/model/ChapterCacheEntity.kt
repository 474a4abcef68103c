package com.dalmeria.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * No unique index, so the same sourceId, itemId and chapterIndex can occupy several rows.
 */
@Entity(tableName = "chapterCache")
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

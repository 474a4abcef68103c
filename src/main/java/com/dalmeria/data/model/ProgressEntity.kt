package com.dalmeria.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on sourceId and itemId (the one MIGRATION_2_3 creates) keeps one row per book.
 * copy() keeps the old updatedAt unless a new value is passed.
 */
@Entity(tableName = "progress", indices = [Index(value = ["sourceId", "itemId"], unique = true)])
data class ProgressEntity(
    @PrimaryKey(autoGenerate = true) val progressId: Long = 0,
    val sourceId: String,
    val itemId: String,
    val itemType: String = "",
    val itemTitle: String = "",
    val itemCover: String? = null,
    val itemAuthor: String? = null,
    val chapterUrl: String,
    val chapterTitle: String,
    val chapterIndex: Int = 0,
    val totalChapter: Int = 0,
    val textPosition: Int = 0,
    val pageIndex: Int = 0,
    val playPositionMs: Long = 0,
    val updatedAt: Long = System.currentTimeMillis()
)

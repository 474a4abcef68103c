/*
 * Room row for a saved book, with a generated key and at most one row per source and item.
 */
package com.dalmeria.data.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Inserting a second row with the same sourceId and itemId hits this unique index and conflicts.
 */
@Entity(
    tableName = "books",
    indices = [
        Index(value = ["sourceId", "itemId"], unique = true)
    ]
)
/**
 * addedAt is set when the object is built, not when it is stored.
 */
data class BookEntity(
    @PrimaryKey(autoGenerate = true) val bookId: Long = 0,
    val sourceId: String,
    val itemId: String,
    val title: String,
    val cover: String?,
    val author: String?,
    val desc: String?,
    val type: String,
    val detailUrl: String,
    val addedAt: Long = System.currentTimeMillis()
)

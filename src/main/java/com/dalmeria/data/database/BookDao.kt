/*
 * Room DAO for saved books. It offers one-shot lookups and deletes by (sourceId, itemId), plus
 * Flows that re-emit newest-first whenever the books table changes.
 */
package com.dalmeria.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalmeria.data.model.BookEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface BookDao {
    /**
     * REPLACE deletes any row that clashes on a key and inserts this one, so re-adding a book
     * overwrites it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(book: BookEntity)

    @Delete
    suspend fun delete(book: BookEntity)

    @Query("SELECT * FROM books WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun get(sourceId: String, itemId: String): BookEntity?

    @Query("DELETE FROM books WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun delete(sourceId: String, itemId: String)

    @Query("SELECT * FROM books ORDER BY addedAt DESC")
    fun observeAll(): Flow<List<BookEntity>>

    /**
     * Filters on exact type equality; an empty string matches only rows whose type is ''.
     */
    @Query("SELECT * FROM books WHERE type = :type ORDER BY addedAt DESC")
    fun observeByType(type: String): Flow<List<BookEntity>>
}

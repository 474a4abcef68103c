/*
 * Room DAO for per-chapter cached text, keyed by (sourceId, itemId, chapterIndex). It covers
 * writing and reading single chapters, listing which indices a book has, per-book aggregates for a
 * cache overview, and deletes at chapter, book or whole-table scope.
 */
package com.dalmeria.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalmeria.data.model.ChapterCacheEntity

@Dao
interface ChapterCacheDao {
    /**
     * Relies on the unique triple index: caching the same chapter again replaces the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ChapterCacheEntity)

    @Query("SELECT * FROM chapter_cache WHERE sourceId = :sourceId AND itemId = :itemId AND chapterIndex = :chapterIndex")
    suspend fun get(sourceId: String, itemId: String, chapterIndex: Int): ChapterCacheEntity?

    @Query("SELECT COUNT(*) FROM chapter_cache WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun countOf(sourceId: String, itemId: String): Int

    /** 某本书已缓存的章节序号。*/
    @Query("SELECT chapterIndex FROM chapter_cache WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun cachedIndices(sourceId: String, itemId: String): List<Int>

    /**
     * Groups chapters per book. MAX picks the lexicographically largest title and type among that
     * book's rows. For example, three chapters sized 100, 200 and 50 give chapterCount 3 and
     * totalSize 350. Aliases must match BookCacheRow's property names for Room to map columns.
     */
    @Query(
        "SELECT sourceId, itemId, " +
            "MAX(itemTitle) AS itemTitle, MAX(itemType) AS itemType, " +
            "COUNT(*) AS chapterCount, SUM(size) AS totalSize, MAX(cachedAt) AS lastCachedAt " +
            "FROM chapter_cache GROUP BY sourceId, itemId ORDER BY lastCachedAt DESC"
    )
    suspend fun cacheBooks(): List<BookCacheRow>

    @Query("DELETE FROM chapter_cache WHERE sourceId = :sourceId AND itemId = :itemId AND chapterIndex = :chapterIndex")
    suspend fun deleteChapter(sourceId: String, itemId: String, chapterIndex: Int)

    @Query("DELETE FROM chapter_cache WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun deleteBook(sourceId: String, itemId: String)

    @Query("DELETE FROM chapter_cache")
    suspend fun clearAll()

    @Query("SELECT COUNT(*) FROM chapter_cache")
    suspend fun totalCount(): Int

    /**
     * SUM over an empty table yields NULL, which IFNULL turns into 0 so the Long return is always
     * filled.
     */
    @Query("SELECT IFNULL(SUM(size), 0) FROM chapter_cache")
    suspend fun totalSize(): Long
}

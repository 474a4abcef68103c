/*
 * Room DAO for reading progress, one row per (sourceId, itemId). It covers upsert, lookup and
 * delete, and a "continue reading" query that prefers current books data over the snapshot stored
 * on the progress row.
 */
package com.dalmeria.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.dalmeria.data.model.ProgressEntity

@Dao
interface ProgressDao {
    // (sourceId, itemId) 唯一键冲突时整行替换：即同一本书只保留最新进度，自动去重历史行
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(progress: ProgressEntity)

    /**
     * Returns at most one row because of the unique (sourceId, itemId) index.
     */
    @Query("SELECT * FROM progress WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun get(sourceId: String, itemId: String): ProgressEntity?

    @Query("DELETE FROM progress WHERE sourceId = :sourceId AND itemId = :itemId")
    suspend fun delete(sourceId: String, itemId: String)

    /**
     * 继续阅读条目：每本书一行最新进度，按最近阅读降序。
     * [type] 留空返回全部，否则按书籍分类过滤。
     */
    @Query(
        "SELECT p.sourceId AS sourceId, p.itemId AS itemId, p.chapterTitle AS chapterTitle, " +
            "p.chapterIndex AS chapterIndex, p.totalChapter AS totalChapter, " +
            "p.updatedAt AS updatedAt, " +
            "COALESCE(b.title, p.itemTitle) AS title, " +
            "COALESCE(b.cover, p.itemCover) AS cover, " +
            "COALESCE(b.author, p.itemAuthor) AS author, " +
            "COALESCE(b.type, p.itemType) AS type, " +
            "b.detailUrl AS detailUrl " +
            "FROM progress p " +
            "LEFT JOIN books b ON b.sourceId = p.sourceId AND b.itemId = p.itemId " +
            "WHERE (:type = '' OR COALESCE(b.type, p.itemType) = :type) " +
            "ORDER BY p.updatedAt DESC"
    )
    /**
     * COALESCE means a matching books row always wins over the progress snapshot. The progress
     * copy is used only when the book is gone, and then detailUrl is null. With type 'novel', a
     * book-backed row is kept by its books type even if its itemType differs.
     */
    suspend fun recentReadings(type: String = ""): List<RecentReadingRow>
}

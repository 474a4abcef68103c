/*
 * Declares the Room database over four entities and gives out one DAO for each. The companion
 * holds six one-step migrations that carry an on-device schema from version 1 up to 7. Room
 * applies them in sequence, so a version 3 file passes through 3→4, 4→5, 5→6 and 6→7 in that
 * order. Several steps add progress columns and fill them from matching books rows by (sourceId,
 * itemId), so those steps expect the books table to already have those columns.
 */
package com.dalmeria.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dalmeria.data.model.BookEntity
import com.dalmeria.data.model.ChapterCacheEntity
import com.dalmeria.data.model.ProgressEntity
import com.dalmeria.data.model.SourceEntity

/**
 * The version must match the highest target of the migration objects below; raising it needs a new
 * Migration(7, 8) or older files cannot be upgraded in place.
 */
@Database(
    entities = [SourceEntity::class, BookEntity::class, ProgressEntity::class, ChapterCacheEntity::class],
    version = 7
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun sourceDao(): SourceDao
    abstract fun bookDao(): BookDao
    abstract fun progressDao(): ProgressDao
    abstract fun chapterCacheDao(): ChapterCacheDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 新增分类字段
                db.execSQL("ALTER TABLE sources ADD COLUMN category TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * The DELETE has to run before the index is created: with duplicate pairs still present,
         * CREATE UNIQUE INDEX fails and the migration aborts. For example, rows with progressId 3
         * and 8 for the same book leave only 8.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // progress 改为以 (sourceId, itemId) 为自然键。先清理历史重复行（保留最新 progressId），
                // 再建唯一索引
                db.execSQL(
                    "DELETE FROM progress\n" +
                        "WHERE progressId NOT IN (\n" +
                        "    SELECT MAX(progressId) FROM progress GROUP BY sourceId, itemId\n" +
                        ")"
                )
                // This unique index is what lets ProgressDao.insert with REPLACE overwrite a
                // book's existing row instead of adding another.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS index_progress_sourceId_itemId " +
                        "ON progress (sourceId, itemId)"
                )
            }
        }

        /**
         * Each correlated subquery finds at most the matching books row. IFNULL turns "no book"
         * into '', and the last UPDATE maps those to 'novel', along with any book whose stored
         * type was itself ''.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // progress 新增 itemType / itemTitle
                db.execSQL("ALTER TABLE progress ADD COLUMN itemType TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE progress ADD COLUMN itemTitle TEXT NOT NULL DEFAULT ''")
                // 从 books 表回填历史数据
                db.execSQL(
                    "UPDATE progress SET\n" +
                        "    itemType = IFNULL((SELECT b.type FROM books b\n" +
                        "        WHERE b.sourceId = progress.sourceId AND b.itemId = progress.itemId), ''),\n" +
                        "    itemTitle = IFNULL((SELECT b.title FROM books b\n" +
                        "        WHERE b.sourceId = progress.sourceId AND b.itemId = progress.itemId), '')"
                )
                // 类型仍为空时兜底为小说
                db.execSQL("UPDATE progress SET itemType = 'novel' WHERE itemType = ''")
            }
        }

        /**
         * The new cover and author columns are nullable with no default, so IFNULL(itemCover, …)
         * simply takes the books value. Rows with no matching book stay null, and pageIndex starts
         * at 0 for every existing row.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // progress 新增封面 / 作者展示字段与页码 pageIndex
                db.execSQL("ALTER TABLE progress ADD COLUMN itemCover TEXT")
                db.execSQL("ALTER TABLE progress ADD COLUMN itemAuthor TEXT")
                db.execSQL("ALTER TABLE progress ADD COLUMN pageIndex INTEGER NOT NULL DEFAULT 0")
                // 从 books 表回填历史数据
                db.execSQL(
                    "UPDATE progress SET\n" +
                        "    itemCover = IFNULL(itemCover, (SELECT b.cover FROM books b\n" +
                        "        WHERE b.sourceId = progress.sourceId AND b.itemId = progress.itemId)),\n" +
                        "    itemAuthor = IFNULL(itemAuthor, (SELECT b.author FROM books b\n" +
                        "        WHERE b.sourceId = progress.sourceId AND b.itemId = progress.itemId))"
                )
            }
        }

        /**
         * Existing rows get 0, so readers of totalChapter must treat 0 as "unknown" for progress
         * saved before this version.
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // progress 新增 totalChapter（历史行默认 0）
                db.execSQL("ALTER TABLE progress ADD COLUMN totalChapter INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * The column names, types, NOT NULL flags and defaults here must agree with
         * ChapterCacheEntity. Room checks the migrated schema against the entities and rejects the
         * upgrade on any mismatch.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // 章节缓存表 + (sourceId,itemId,chapterIndex) 唯一索引
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS chapter_cache (\n" +
                        "    cacheId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                        "    sourceId TEXT NOT NULL,\n" +
                        "    itemId TEXT NOT NULL,\n" +
                        "    itemTitle TEXT NOT NULL DEFAULT '',\n" +
                        "    itemType TEXT NOT NULL DEFAULT '',\n" +
                        "    chapterIndex INTEGER NOT NULL,\n" +
                        "    chapterTitle TEXT NOT NULL DEFAULT '',\n" +
                        "    chapterUrl TEXT NOT NULL DEFAULT '',\n" +
                        "    content TEXT NOT NULL DEFAULT '',\n" +
                        "    size INTEGER NOT NULL DEFAULT 0,\n" +
                        "    cachedAt INTEGER NOT NULL DEFAULT 0\n" +
                        ")"
                )
                // The unique (sourceId, itemId, chapterIndex) index makes ChapterCacheDao.insert
                // with REPLACE swap in a re-downloaded chapter rather than store a second copy.
                db.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS " +
                        "index_chapter_cache_sourceId_itemId_chapterIndex " +
                        "ON chapter_cache (sourceId, itemId, chapterIndex)"
                )
            }
        }
    }
}

/*
 * Exercises the Room-backed repositories, the restoring of sources and PreferencesManager's
 * clamping on real SQLite under Robolectric. open builds an AppDatabase by file name with optional
 * migrations and records it in dbs, so close shuts every database a test opened. That includes
 * both handles the migration test opens on the same file. Each test builds its repository directly
 * on a DAO.
 */
package com.dalmeria.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.data.database.AppDatabase
import com.dalmeria.data.repository.ChapterCacheRepositoryImpl
import com.dalmeria.data.repository.ProgressRepositoryImpl
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.manager.SourceManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Room schema, repositories and DataStore on a real SQLite database under Robolectric. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val dbs = mutableListOf<AppDatabase>()

    /**
     * Defaults to test.db; passing a name lets a test reopen the same file, as upgradeFrom6Opens
     * does.
     */
    private fun open(name: String = "test.db", vararg m: androidx.room.migration.Migration) =
        Room.databaseBuilder(context, AppDatabase::class.java, name).addMigrations(*m).build().also { dbs += it }

    @After fun close() = dbs.forEach { it.close() }

    /**
     * Three saves, two of them for b1: the second must replace the first rather than add a row,
     * and recentReadings must filter by the stored item type.
     */
    @Test fun progressKeepsOneRowPerBookAndRecentFiltersByType() = runBlocking {
        val repo = ProgressRepositoryImpl(open().progressDao())
        repo.saveProgress("s1", "b1", "u/1", "第一章", chapterIndex = 1, itemType = "novel", itemTitle = "书")
        repo.saveProgress("s1", "b1", "u/5", "第五章", chapterIndex = 5, textPosition = 300, itemType = "novel", itemTitle = "书")
        repo.saveProgress("s1", "c1", "u/2", "第2话", chapterIndex = 2, itemType = "comic", itemTitle = "漫")

        val p = repo.getProgress("s1", "b1")!!
        // The later save wins, giving chapter 5 at text position 300.
        assertEquals(5 to 300, p.chapterIndex to p.textPosition)
        // Sorted because only membership is checked here, not the order recentReadings returns.
        assertEquals(listOf("b1", "c1"), repo.recentReadings().map { it.itemId }.sorted())
        assertEquals(listOf("c1"), repo.recentReadings(SourceType.COMIC).map { it.itemId })
        assertEquals(listOf("第五章"), repo.recentReadings(SourceType.NOVEL).map { it.chapterTitle })
    }

    @Test fun chapterCachedTwiceKeepsOneRow() = runBlocking {
        val repo = ChapterCacheRepositoryImpl(open().chapterCacheDao())
        val book = MediaItem(id = "b1", title = "书", type = SourceType.NOVEL, detailUrl = "d", sourceId = "s1")
        repo.saveCache(book, 0, "一", "u/0", "旧内容旧内容")
        repo.saveCache(book, 0, "一", "u/0", "新内容")
        repo.saveCache(book, 1, "二", "u/1", "ab")

        assertEquals(2, repo.cachedCount("s1", "b1"))
        assertEquals("新内容", repo.getCached("s1", "b1", 0))
        val summary = repo.cacheBooks().single()
        // 11 equals the UTF-8 size of the surviving contents: 新内容 is 9 bytes and ab is 2, while
        // the replaced 旧内容旧内容 counts for nothing.
        assertEquals(2 to 11L, summary.chapterCount to summary.totalSize)
        assertEquals("novel", summary.itemType)
    }

    @Test fun disabledSourceStaysDisabledAfterRestore() = runBlocking {
        val dao = open().sourceDao()
        // The JSON has no id, yet the test refers to the source as demo, matching the file name
        // demo.json passed to importSource.
        val raw = """{"name":"测试源","type":"novel","search":{"url":"/s?q={{keyword}}"}}"""
        SourceRepositoryImpl(SourceManager(), dao).apply {
            importSource(raw, "demo.json")
            setSourceEnabled("demo", false)
        }
        // A fresh SourceManager starts empty, so restoreSources must rebuild the sources from the
        // DAO and keep the stored enabled flag.
        val rebuilt = SourceRepositoryImpl(SourceManager(), dao).also { it.restoreSources() }
        assertFalse(rebuilt.getAllSources().single { it.id == "demo" }.enabled)
    }

    @Test fun clampedPreferencesReadBackClamped() = runBlocking {
        // Every setter gets an out-of-range value, and the reads expect the bound: 5 becomes 2,
        // 3.0 becomes 2.4, -4 becomes 0, 50 becomes 40, and 200 becomes 120.
        val prefs = PreferencesManager(context)
        prefs.setDarkThemeMode(5)
        prefs.setNovelLineHeight(3.0f)
        prefs.setNovelParagraphSpacing(-4f)
        prefs.setNovelSidePadding(50f)
        prefs.setNovelAutoPageInterval(200)
        assertEquals(2, prefs.darkThemeModeFlow.first())
        assertEquals(2.4f, prefs.novelLineHeightFlow.first())
        assertEquals(0f, prefs.novelParagraphSpacingFlow.first())
        assertEquals(40f, prefs.novelSidePaddingFlow.first())
        assertEquals(120, prefs.novelAutoPageIntervalFlow.first())
    }

    /** A version-6 database (no chapter_cache yet) upgrades and passes Room's schema check. */
    @Test fun upgradeFrom6Opens() = runBlocking {
        // Opening the writable database makes Room create the current schema on disk before the
        // database is closed.
        open("old.db").also { it.openHelper.writableDatabase }.close()
        // Raw SQLite turns the file into a version-6 database by dropping chapter_cache and
        // setting user_version, which Room reads as the schema version.
        SQLiteDatabase.openDatabase(context.getDatabasePath("old.db").path, null, SQLiteDatabase.OPEN_READWRITE).apply {
            execSQL("DROP TABLE chapter_cache")
            version = 6
            close()
        }
        // Reopening with MIGRATION_6_7 must recreate chapter_cache. Two saves of chapter 0 leaving
        // one row shows that replacement still works after the migration.
        val repo = ChapterCacheRepositoryImpl(open("old.db", AppDatabase.MIGRATION_6_7).chapterCacheDao())
        val book = MediaItem(id = "b1", title = "书", type = SourceType.NOVEL, detailUrl = "d", sourceId = "s1")
        repo.saveCache(book, 0, "一", "u/0", "x")
        repo.saveCache(book, 0, "一", "u/0", "y")
        assertEquals(1, repo.totalCount())
    }
}

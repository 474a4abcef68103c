/*
 * Builds the app's shared services on first use from the application context and keeps one
 * instance of each for this container. Every property is a Kotlin `lazy`, which by default is
 * synchronized, so concurrent first reads still create a single object. The Room database opens
 * only when a DAO-backed repository is first read. The source repository and the content
 * repository get the same SourceManager instance, and the source repository also persists through
 * the database's source DAO.
 */
package com.dalmeria.di

import android.content.Context
import androidx.room.Room
import com.dalmeria.core.download.DownloadManager
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.data.database.AppDatabase
import com.dalmeria.data.repository.BookRepositoryImpl
import com.dalmeria.data.repository.ChapterCacheRepositoryImpl
import com.dalmeria.data.repository.ContentRepositoryImpl
import com.dalmeria.data.repository.ProgressRepositoryImpl
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ChapterCacheRepository
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import com.dalmeria.domain.repository.SourceRepository
import com.dalmeria.source.manager.SourceManager

/**
 * 应用全局依赖容器
 */
class AppContainer(context: Context) {
    /**
     * Keeping only the application context means the long-lived objects below never hold a
     * short-lived caller such as an Activity.
     */
    private val appContext = context.applicationContext

    /**
     * Room needs these migrations to chain from whatever schema version is stored on the device; a
     * missing step makes opening fail unless a fallback is configured.
     */
    val database: AppDatabase by lazy {
        Room.databaseBuilder(
            appContext,
            AppDatabase::class.java,
            "novel_reader.db"
        )
            .addMigrations(
                AppDatabase.MIGRATION_1_2,
                AppDatabase.MIGRATION_2_3,
                AppDatabase.MIGRATION_3_4,
                AppDatabase.MIGRATION_4_5,
                AppDatabase.MIGRATION_5_6,
                AppDatabase.MIGRATION_6_7
            )
            .build()
    }

    val preferencesManager by lazy { PreferencesManager(appContext) }

    val sourceManager by lazy { SourceManager() }

    /**
     * This reads both sourceManager and database, so the first access here creates both of them.
     */
    val sourceRepository: SourceRepository by lazy {
        SourceRepositoryImpl(sourceManager, database.sourceDao())
    }

    val contentRepository: ContentRepository by lazy {
        ContentRepositoryImpl(sourceManager)
    }

    val bookRepository: BookRepository by lazy {
        BookRepositoryImpl(database.bookDao())
    }

    val progressRepository: ProgressRepository by lazy {
        ProgressRepositoryImpl(database.progressDao())
    }

    val chapterCacheRepository: ChapterCacheRepository by lazy {
        ChapterCacheRepositoryImpl(database.chapterCacheDao())
    }

    val downloadManager by lazy {
        DownloadManager(appContext)
    }
}

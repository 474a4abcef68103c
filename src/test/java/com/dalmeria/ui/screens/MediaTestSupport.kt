package com.dalmeria.ui.screens

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dalmeria.DalmeRiaApp
import com.dalmeria.core.download.DownloadState
import com.dalmeria.di.AppContainer
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.stubs.StubSite
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/** Shared by the detail / reader / player tests: the app's container and the stub site's works. */
object MediaTestSupport {
    val app: DalmeRiaApp get() = ApplicationProvider.getApplicationContext<Context>() as DalmeRiaApp
    val container: AppContainer get() = app.container

    /** Imports [raw] (by default stubs/sources/[file]) and returns the work titled [title] found through that source. */
    fun importAndFind(site: StubSite, file: String, type: SourceType, title: String, raw: String = site.sample(file)): MediaItem = runBlocking {
        val ids = container.sourceRepository.importSource(raw, file).map { it.id }
        container.contentRepository.search(type, title).first { it.title == title && it.sourceId in ids }
    }

    /** Runs the main looper (view-model coroutines, Compose frames) until [cond] holds. */
    fun awaitThat(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /** Keeps the main looper running for [ms] of real time, so that late answers (the stub site's /slow) land. */
    fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        awaitThat("$ms ms") { System.currentTimeMillis() >= end }
    }

    /** Waits for a detail page's download to end, and returns its last state. */
    fun awaitDownload(state: StateFlow<DownloadState?>): DownloadState {
        awaitThat("download") { state.value?.let { !it.isDownloading && it.message != null } == true }
        return state.value!!
    }
}

/*
 * Turns a Preferences flow into an Int flow of comic page modes by way of ComicPageModeCollector.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_COMIC_PAGE_MODE value.
 */
class ComicPageModeFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collect builds a fresh collector around the caller's one, so concurrent collectors
     * never share state.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ComicPageModeCollector(collector))
    }
}

/*
 * Turns a Preferences flow into an Int flow of auto-page intervals through a new
 * AutoPageIntervalCollector on each collect.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_NOVEL_AUTO_PAGE_INTERVAL value, defaulting to 20.
 */
class AutoPageIntervalFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Suspends for as long as the upstream runs, and emits one interval for each upstream
     * snapshot, repeats included.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(AutoPageIntervalCollector(collector))
    }
}

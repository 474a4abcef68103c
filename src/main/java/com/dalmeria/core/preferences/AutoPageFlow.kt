/*
 * Turns a Preferences flow into a Boolean flow by putting an AutoPageCollector between the
 * upstream and the caller's collector.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_NOVEL_AUTO_PAGE value.
 */
class AutoPageFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each call starts its own upstream collection, and there is no deduplication, so the same
     * flag can be emitted repeatedly.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoPageCollector(collector))
    }
}

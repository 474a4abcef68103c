/*
 * Reads the auto-page interval from each Preferences snapshot and passes it on as an Int;
 * AutoPageIntervalFlow wraps callers with it.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that transforms Preferences to Int using KEY_NOVEL_AUTO_PAGE_INTERVAL.
 */
class AutoPageIntervalCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key falls back to PreferencesManager.DEFAULT_AUTO_PAGE_INTERVAL, and stored
        // values are passed through without a range check.
        val interval = value[PreferencesManager.KEY_NOVEL_AUTO_PAGE_INTERVAL] ?: PreferencesManager.DEFAULT_AUTO_PAGE_INTERVAL
        downstream.emit(interval)
    }
}

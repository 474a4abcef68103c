/*
 * Reads the novel auto-page flag from each Preferences snapshot and passes it on as a Boolean;
 * AutoPageFlow creates one of these for each collection.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that transforms Preferences to Boolean using KEY_NOVEL_AUTO_PAGE.
 */
class AutoPageCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so a store that was never written still emits a value.
        val enabled = value[PreferencesManager.KEY_NOVEL_AUTO_PAGE] ?: false
        downstream.emit(enabled)
    }
}

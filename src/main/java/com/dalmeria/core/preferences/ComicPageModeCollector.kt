/*
 * Reads the comic page mode from each Preferences snapshot and forwards it as an Int.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ComicPageModeCollector(private val downstream: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An absent key gives mode 0.
        val mode = value[PreferencesManager.KEY_COMIC_PAGE_MODE] ?: 0
        downstream.emit(mode)
    }
}

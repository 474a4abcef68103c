/*
 * Reads the novel volume-key paging flag from each Preferences snapshot and forwards it as a
 * Boolean.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VolumePageCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key yields false, so paging stays off until the key is stored.
        val enabled = value[PreferencesManager.KEY_NOVEL_VOLUME_PAGE] ?: false
        downstream.emit(enabled)
    }
}

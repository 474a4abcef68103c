/*
 * Reads the video auto-play flag from each Preferences snapshot and forwards it as a Boolean.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class VideoAutoPlayCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unlike the novel flags, which default to false, an absent key here gives true.
        val enabled = value[PreferencesManager.KEY_VIDEO_AUTO_PLAY] ?: true
        downstream.emit(enabled)
    }
}

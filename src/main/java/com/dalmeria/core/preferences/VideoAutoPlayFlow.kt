/*
 * Turns a Preferences flow into a Boolean flow of the video auto-play setting through
 * VideoAutoPlayCollector.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_VIDEO_AUTO_PLAY value.
 */
class VideoAutoPlayFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each call starts a separate upstream collection, and each snapshot produces one emission, so
     * equal values can repeat.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VideoAutoPlayCollector(collector))
    }
}

package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_NOVEL_SIDE_PADDING value, defaulting to 20.0f.
 */
class SidePaddingFlow(private val upstream: Flow<Preferences>) : Flow<Float> {
    /**
     * Cold: each collect subscribes to upstream again through a fresh collector wrapper.
     */
    override suspend fun collect(collector: FlowCollector<Float>) {
        upstream.collect(SidePaddingCollector(collector))
    }
}

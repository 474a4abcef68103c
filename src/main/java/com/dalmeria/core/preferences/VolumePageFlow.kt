/*
 * Turns a Preferences flow into a Boolean flow of the volume-page setting through
 * VolumePageCollector.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Transforms Preferences Flow:
 * extracts KEY_NOVEL_VOLUME_PAGE value.
 */
class VolumePageFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each call wraps the caller's collector anew and returns only when the upstream completes or
     * is cancelled.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(VolumePageCollector(collector))
    }
}

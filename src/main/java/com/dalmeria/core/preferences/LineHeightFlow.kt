/*
 * Exposes line height as a Float flow; each collect re-collects the source, passing snapshots
 * through LineHeightFlowCollector for defaulting.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LineHeightFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(LineHeightFlowCollector(collector))
    }
}

/*
 * Exposes paragraph spacing as a Float flow by collecting the source preferences through
 * ParagraphSpacingFlowCollector, one emission per snapshot.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParagraphSpacingFlow(
    private val source: Flow<Preferences>
) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        source.collect(ParagraphSpacingFlowCollector(collector))
    }
}

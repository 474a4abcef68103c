/*
 * Turns preferences snapshots into a Boolean flow by collecting the source through
 * HideChapterTitleFlowCollector, one value per snapshot.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HideChapterTitleFlow(
    private val source: Flow<Preferences>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(HideChapterTitleFlowCollector(collector))
    }
}

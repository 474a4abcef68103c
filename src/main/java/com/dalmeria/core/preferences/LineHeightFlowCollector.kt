/*
 * Forwards the stored novel line height for each preferences snapshot, substituting
 * PreferencesManager.DEFAULT_LINE_HEIGHT when no value has been saved.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LineHeightFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_NOVEL_LINE_HEIGHT] ?: PreferencesManager.DEFAULT_LINE_HEIGHT)
    }
}

/*
 * Emits the stored paragraph spacing for each preferences snapshot, or
 * PreferencesManager.DEFAULT_PARAGRAPH_SPACING when the key is absent, so downstream never sees
 * null.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParagraphSpacingFlowCollector(
    private val downstream: FlowCollector<Float>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_NOVEL_PARAGRAPH_SPACING] ?: PreferencesManager.DEFAULT_PARAGRAPH_SPACING)
    }
}

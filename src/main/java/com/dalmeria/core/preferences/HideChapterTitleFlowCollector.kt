/*
 * Maps each preferences snapshot to the hide chapter title flag, emitting false downstream when
 * the key is absent.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HideChapterTitleFlowCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PreferencesManager.KEY_NOVEL_HIDE_CHAPTER_TITLE] ?: false)
    }
}

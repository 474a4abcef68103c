package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DarkThemeModeFlowCollector(
    private val downstream: FlowCollector<Int>
) : FlowCollector<Preferences> {
    /**
     * A stored mode always wins over the boolean key and is emitted without range checks.
     */
    override suspend fun emit(value: Preferences) {
        // Without a stored mode, the boolean dark theme key decides between 1 and 0
        downstream.emit(
            value[PreferencesManager.KEY_DARK_THEME_MODE]
                ?: if (value[PreferencesManager.KEY_DARK_THEME] == true) PreferencesManager.THEME_MODE_DARK else PreferencesManager.THEME_MODE_LIGHT
        )
    }
}

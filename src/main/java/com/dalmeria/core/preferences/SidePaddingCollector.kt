/*
 * Reads the novel side padding from each Preferences snapshot and forwards it as a Float;
 * SidePaddingFlow installs it.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * FlowCollector that transforms Preferences to Float using KEY_NOVEL_SIDE_PADDING.
 * 默认20f
 */
class SidePaddingCollector(private val downstream: FlowCollector<Float>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // The fallback comes from PreferencesManager.DEFAULT_SIDE_PADDING, so changing that
        // constant changes what unset stores emit.
        val padding = value[PreferencesManager.KEY_NOVEL_SIDE_PADDING] ?: PreferencesManager.DEFAULT_SIDE_PADDING
        downstream.emit(padding)
    }
}

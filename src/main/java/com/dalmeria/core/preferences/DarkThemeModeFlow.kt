/*
 * Adapts a preferences flow into a theme mode integer flow, wrapping each downstream collector in
 * DarkThemeModeFlowCollector on collect.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DarkThemeModeFlow(
    private val source: Flow<Preferences>
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(DarkThemeModeFlowCollector(collector))
    }
}

/*
 * Turns a stream of preference snapshots into a stream of search-history lists, handing each
 * snapshot to SearchHistoryFlowCollector for decoding.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SearchHistoryFlow(
    private val flow: Flow<Preferences>,
    private val key: Preferences.Key<String>,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        // Each collect call starts a fresh collection of the upstream flow.
        flow.collect(SearchHistoryFlowCollector(collector, key))
    }
}

/*
 * Decodes the search-history key from each incoming preference snapshot and passes the resulting
 * list downstream.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

class SearchHistoryFlowCollector(
    private val collector: FlowCollector<List<String>>,
    private val key: Preferences.Key<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits an empty list, and blank segments between separators are skipped.
        collector.emit(
            value[key]?.split("\u001f")?.filter { it.isNotBlank() } ?: emptyList(),
        )
    }
}

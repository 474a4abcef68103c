/*
 * Snapshot of an ongoing search: results gathered so far, progress counts, the current source and
 * status flags.
 */
package com.dalmeria.domain.model

data class SearchState(
    val results: List<MediaItem> = emptyList(),
    val searchedCount: Int = 0,
    val totalCount: Int = 0,
    val currentSource: String = "",
    val isSearching: Boolean = false,
    val hasSearched: Boolean = false,
    val error: String? = null,
    val fuzzyEnabled: Boolean = true,
) {
    /**
     * Searched count over total count, e.g. 3 of 12 gives 0.25; a zero total gives 0 instead of
     * dividing by zero.
     */
    val progress: Float get() = if (totalCount > 0) searchedCount.toFloat() / totalCount else 0f
}

/*
 * Drops one keyword from the saved search history, keeping the remaining entries in order.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

suspend fun removeSearchHistoryEdit(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    keyword: String,
) {
    val current = prefs[key]?.split("\u001f")?.filter { it.isNotBlank() } ?: emptyList()
    // The key is rewritten even when nothing remains, whereas the clear edit removes it.
    prefs[key] = current.filter { it != keyword }.joinToString("\u001f")
}

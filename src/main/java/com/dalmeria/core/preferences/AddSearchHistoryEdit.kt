package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

// Entries are joined with the unit separator; the newest keyword goes first and only the latest 20 are kept.
suspend fun addSearchHistoryEdit(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
    keyword: String,
) {
    // Blank entries are dropped, so an empty stored string reads as an empty history.
    val current = prefs[key]?.split("\u001f")?.filter { it.isNotBlank() } ?: emptyList()
    // Re-adding a keyword moves it to the front instead of storing it twice.
    prefs[key] = (listOf(keyword) + current.filter { it != keyword }).take(PreferencesManager.MAX_SEARCH_HISTORY).joinToString("\u001f")
}

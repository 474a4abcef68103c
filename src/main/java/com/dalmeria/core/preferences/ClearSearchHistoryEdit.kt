/*
 * Clears all saved search history by removing its key from the preferences.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

suspend fun clearSearchHistoryEdit(
    prefs: MutablePreferences,
    key: Preferences.Key<String>,
) {
    prefs.remove(key)
}

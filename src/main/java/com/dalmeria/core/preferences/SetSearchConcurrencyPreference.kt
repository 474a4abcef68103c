/*
 * Stores search concurrency clamped between 1 and PreferencesManager.MAX_SEARCH_CONCURRENCY, so
 * zero or negative input saves 1.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setSearchConcurrencyPreference(value: Int, preferences: MutablePreferences) {
    preferences[PreferencesManager.KEY_SEARCH_CONCURRENCY] = value.coerceIn(1, PreferencesManager.MAX_SEARCH_CONCURRENCY)
}

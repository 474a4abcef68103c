/*
 * Writes the fuzzy search on/off flag into the preferences unchanged.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setFuzzySearchEdit(
    prefs: MutablePreferences,
    value: Boolean,
) {
    prefs[PreferencesManager.KEY_FUZZY_SEARCH] = value
}

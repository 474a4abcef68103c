/*
 * Saves the dark theme mode after clamping it between the light and system mode constants.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setDarkThemeModeEdit(prefs: MutablePreferences, value: Int) {
    prefs[PreferencesManager.KEY_DARK_THEME_MODE] = value.coerceIn(PreferencesManager.THEME_MODE_LIGHT, PreferencesManager.THEME_MODE_SYSTEM)
}

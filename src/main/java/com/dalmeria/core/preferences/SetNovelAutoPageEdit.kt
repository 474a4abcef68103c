/*
 * Writes the novel auto-page on/off flag into the preferences unchanged.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setNovelAutoPageEdit(prefs: MutablePreferences, value: Boolean) {
    prefs[PreferencesManager.KEY_NOVEL_AUTO_PAGE] = value
}

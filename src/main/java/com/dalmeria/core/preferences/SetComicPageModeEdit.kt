/*
 * Saves the comic page mode integer as given, with no range check.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun setComicPageModeEdit(prefs: MutablePreferences, value: Int) {
    prefs[PreferencesManager.KEY_COMIC_PAGE_MODE] = value
}

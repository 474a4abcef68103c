/*
 * Writes the novel volume page flag as given into the mutable preferences.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNovelVolumePagePreference(value: Boolean, preferences: MutablePreferences) {
    preferences[PreferencesManager.KEY_NOVEL_VOLUME_PAGE] = value
}

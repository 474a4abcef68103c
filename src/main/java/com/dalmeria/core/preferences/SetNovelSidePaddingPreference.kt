/*
 * Writes side padding clamped into 8 to 40 within an edit; 50f is stored as 40f.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setNovelSidePaddingPreference(value: Float, preferences: MutablePreferences) {
    preferences[PreferencesManager.KEY_NOVEL_SIDE_PADDING] = value.coerceIn(8f, 40f)
}

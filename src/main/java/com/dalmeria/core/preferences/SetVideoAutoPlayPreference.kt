/*
 * Writes the video autoplay flag as given into the supplied mutable preferences.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal fun setVideoAutoPlayPreference(value: Boolean, preferences: MutablePreferences) {
    preferences[PreferencesManager.KEY_VIDEO_AUTO_PLAY] = value
}

/*
 * Writes the hide-bottom-bar flag into the given preferences unchanged, in the suspend transform
 * shape that DataStore's edit block takes.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelHideBottomBarLambda(private val value: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_HIDE_BOTTOMBAR] = value
    }
}

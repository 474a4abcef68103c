/*
 * Writes the page mode value into the given preferences as passed, in the suspend transform shape
 * that DataStore's edit block takes.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelPageModeLambda(private val value: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_PAGE_MODE] = value
    }
}

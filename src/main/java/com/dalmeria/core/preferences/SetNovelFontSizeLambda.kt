/*
 * Writes the font size into the given preferences unchanged, as a suspend transform of the kind
 * DataStore's edit block applies.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelFontSizeLambda(private val value: Float) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_FONT_SIZE] = value
    }
}

/*
 * Writes the hide-chapter-title flag into the given preferences as passed, in the suspend
 * transform shape that DataStore's edit block accepts.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelHideChapterTitleLambda(private val value: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_HIDE_CHAPTER_TITLE] = value
    }
}

/*
 * Stores the auto-page interval in the given preferences, clamped to 5..120 first, so 3 becomes 5
 * and 200 becomes 120.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelAutoPageIntervalLambda(private val value: Int) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_AUTO_PAGE_INTERVAL] = value.coerceIn(5, 120)
    }
}

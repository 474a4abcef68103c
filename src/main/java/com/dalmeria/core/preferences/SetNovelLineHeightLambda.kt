/*
 * Stores the line height in the given preferences after clamping it to 1.2..2.4, so 1.0f becomes
 * 1.2f and 3.0f becomes 2.4f.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelLineHeightLambda(private val value: Float) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_LINE_HEIGHT] = value.coerceIn(1.2f, 2.4f)
    }
}

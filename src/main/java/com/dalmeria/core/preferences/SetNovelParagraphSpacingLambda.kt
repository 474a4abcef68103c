/*
 * Stores the paragraph spacing in the given preferences after clamping it to 0..24, so -4f becomes
 * 0f and 30f becomes 24f.
 */
package com.dalmeria.core.preferences

import androidx.datastore.preferences.core.MutablePreferences

internal class SetNovelParagraphSpacingLambda(private val value: Float) :
    suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(prefs: MutablePreferences) {
        prefs[PreferencesManager.KEY_NOVEL_PARAGRAPH_SPACING] = value.coerceIn(0f, 24f)
    }
}

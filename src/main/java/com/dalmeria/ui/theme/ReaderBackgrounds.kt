/*
 * Holds fixed reader palettes and a font-size ladder as read-only lists that callers pick from by
 * index or iterate over. None of this state changes, and nothing here records which entry is
 * selected.
 */
package com.dalmeria.ui.theme

import androidx.compose.ui.graphics.Color

object ReaderBackgrounds {

    /**
     * Pairs a background with the text color drawn on top of it, plus a label string.
     */
    data class ReaderColor(
        val background: Color,
        val name: String,
        val text: Color
    )

    val dayColors = listOf(
        ReaderColor(background = Color(0xFFFFFFFF), name = "纯白", text = Color(0xFF1A1A1A)),
        ReaderColor(background = Color(0xFFF5F0E1), name = "米黄", text = Color(0xFF3A3228)),
        ReaderColor(background = Color(0xFFE8F0E3), name = "护眼绿", text = Color(0xFF22351F)),
        ReaderColor(background = Color(0xFFF6E8E8), name = "浅粉", text = Color(0xFF4A2E2E)),
        ReaderColor(background = Color(0xFF3555A0), name = "藏蓝", text = Color(0xFFFFFFFF))
    )

    val nightColors = listOf(
        ReaderColor(background = Color(0xFF121212), name = "纯黑", text = Color(0xFFB0B0B0)),
        ReaderColor(background = Color(0xFF1A1A2E), name = "深蓝黑", text = Color(0xFFB0B8C8)),
        ReaderColor(background = Color(0xFF1E1E1E), name = "深灰", text = Color(0xFFA8A8A8)),
        ReaderColor(background = Color(0xFF2A2A1A), name = "深褐", text = Color(0xFFC0B898))
    )

    /**
     * Seven ascending values from 14f to 26f in steps of 2f. An index into this list must stay
     * within 0..6.
     */
    val fontSizeSteps = listOf(14f, 16f, 18f, 20f, 22f, 24f, 26f)
}

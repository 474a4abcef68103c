/*
 * Shows a string of novel text in the given color with the theme's bodyMedium style and 8 dp of
 * space above and below it.
 */
package com.dalmeria.ui.screens.novel

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun NovelTextContent(
    content: String,
    textColor: Color,
) {
    Text(
        text = content,
        color = textColor,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(vertical = 8.dp),
    )
}

/*
 * Draws a block in the theme's secondary container color with rounded corners, and centers the
 * title's first character in bold; the caller's modifier sets its size.
 */
package com.dalmeria.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 封面占位：纯色底块上显示书名首字（书名为空时不显示文字）。
 */
@Composable
fun CoverPlaceholderLetter(modifier: Modifier, title: String) {
    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.secondaryContainer, RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.Center
    ) {
        // The title is trimmed first so leading whitespace does not become the letter; a blank
        // title leaves an empty Text inside the block.
        Text(
            title.trim().take(1),
            fontSize = 28.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSecondaryContainer
        )
    }
}

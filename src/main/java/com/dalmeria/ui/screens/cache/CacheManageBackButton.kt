/*
 * Draws a back-arrow icon button whose every tap calls the onBack callback passed in at
 * construction.
 */
package com.dalmeria.ui.screens.cache

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class CacheManageBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored icon flips direction in right-to-left layouts, and the text is the
            // label that screen readers announce.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
            )
        }
    }
}

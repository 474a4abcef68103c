/*
 * Lists every SourceSortOrder entry as a dropdown item; clicking one stores it in sortOrder and
 * closes the menu through sortMenuOpen, while the selected entry gets a check mark and bold text.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight

@Composable
fun ColumnScope.SortMenuContent(
    sortOrder: MutableState<SourceSortOrder>,
    sortMenuOpen: MutableState<Boolean>,
) {
    for (order in SourceSortOrder.entries) {
        // Keyed on order, so each item's click lambda is kept across recompositions instead of
        // being rebuilt.
        val onClick = remember(order) {
            {
                sortOrder.value = order
                sortMenuOpen.value = false
            }
        }
        DropdownMenuItem(
            text = {
                Text(
                    text = if (sortOrder.value == order) "✓ ${order.label}" else order.label,
                    fontWeight = if (sortOrder.value == order) FontWeight.Bold else FontWeight.Normal,
                )
            },
            onClick = onClick,
        )
    }
}

/*
 * Shows a close icon button that sets the shared search keyword to an empty string, and shows
 * nothing while the keyword is already empty.
 */
package com.dalmeria.ui.screens.source

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ClearSearchButton(
    private val searchKeyword: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading the state here makes the button appear or disappear on recomposition.
        if (searchKeyword.value.isNotEmpty()) {
            IconButton(
                onClick = { searchKeyword.value = "" },
            ) { Icon(Icons.Default.Close, contentDescription = "清除") }
        }
    }
}

/*
 * Shows a clear-all text button only while the observed book list is non-empty. A tap only sets
 * confirmClearAll to true, so the actual clearing is left to whatever reads that flag.
 */
package com.dalmeria.ui.screens.cache

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.dalmeria.domain.repository.BookCacheSummary

internal class CacheManageClearAllButton(
    private val books: State<List<BookCacheSummary>>,
    private val confirmClearAll: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Only offer "clear all" when there is something cached
        if (books.value.isNotEmpty()) {
            // The lambda is remembered without keys, so the first one built is reused on every
            // recomposition.
            TextButton(onClick = remember { { confirmClearAll.value = true } }) {
                Text("清空全部")
            }
        }
    }
}

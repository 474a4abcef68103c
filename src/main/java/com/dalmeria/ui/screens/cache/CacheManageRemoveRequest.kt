/*
 * A no-argument callback bound to one book; each call stores that book in pendingRemove, replacing
 * any value held there.
 */
package com.dalmeria.ui.screens.cache

import androidx.compose.runtime.MutableState
import com.dalmeria.domain.repository.BookCacheSummary

internal class CacheManageRemoveRequest(
    private val book: BookCacheSummary,
    private val pendingRemove: MutableState<BookCacheSummary?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemove.value = book
    }
}

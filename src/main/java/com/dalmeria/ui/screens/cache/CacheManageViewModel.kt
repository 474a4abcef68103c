/*
 * Holds the cache screen's per-book list, total chapter count and total byte size as state flows.
 * It refreshes all three from ChapterCacheRepository when created and after every removal or
 * clear.
 */
package com.dalmeria.ui.screens.cache

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.domain.repository.BookCacheSummary
import com.dalmeria.domain.repository.ChapterCacheRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 缓存管理：按书列出已缓存章节，汇总总章数与总大小；删除单本或清空后重新加载。
 */
class CacheManageViewModel(private val repository: ChapterCacheRepository) : ViewModel() {

    private val _books = MutableStateFlow<List<BookCacheSummary>>(emptyList())
    val books: StateFlow<List<BookCacheSummary>> = _books.asStateFlow()

    private val _totalCount = MutableStateFlow(0)
    val totalCount: StateFlow<Int> = _totalCount.asStateFlow()

    private val _totalSize = MutableStateFlow(0L)
    val totalSize: StateFlow<Long> = _totalSize.asStateFlow()

    /**
     * Loading starts as soon as the view model is built, so the screen gets data without calling
     * load itself.
     */
    init {
        load()
    }

    fun load() {
        viewModelScope.launch { reload() }
    }

    fun remove(book: BookCacheSummary) {
        // The repository call finishes before reload, so the new list already lacks the removed
        // book; clearAll follows the same order.
        viewModelScope.launch {
            repository.removeBook(book.sourceId, book.itemId)
            reload()
        }
    }

    fun clearAll() {
        viewModelScope.launch {
            repository.clearAll()
            reload()
        }
    }

    /** 三项都取到后再一起更新，列表与合计不会错开。 */
    private suspend fun reload() {
        val books = repository.cacheBooks()
        val count = repository.totalCount()
        val size = repository.totalSize()
        _books.value = books
        _totalCount.value = count
        _totalSize.value = size
    }
}

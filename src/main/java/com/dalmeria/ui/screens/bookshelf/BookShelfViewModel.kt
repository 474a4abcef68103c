/*
 * Backs a bookshelf screen by exposing the shelf's books, each book's saved reading progress,
 * latest chapter title and chapter count as state flows. Books and progress are refreshed together
 * each time the repository's bookshelf flow emits. Chapter info is filled only when
 * enrichChapterInfo is called, and it is kept across emissions. Every per-book map is keyed by
 * itemKey.
 */
package com.dalmeria.ui.screens.bookshelf

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import com.dalmeria.domain.repository.ReadingProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class BookShelfViewModel(
    private val bookRepository: BookRepository,
    private val progressRepository: ProgressRepository,
    private val contentRepository: ContentRepository
) : ViewModel() {

    private val _books = MutableStateFlow<List<MediaItem>>(emptyList())
    val books: StateFlow<List<MediaItem>> = _books.asStateFlow()

    /**
     * Holds entries only for books that have stored progress, so progressFor returns null for the
     * rest.
     */
    private val _progressMap = MutableStateFlow<Map<String, ReadingProgress>>(emptyMap())
    val progressMap: StateFlow<Map<String, ReadingProgress>> = _progressMap.asStateFlow()

    /** 书籍key -> 最新章节名 */
    private val _lastChapterMap = MutableStateFlow<Map<String, String>>(emptyMap())
    val lastChapterMap: StateFlow<Map<String, String>> = _lastChapterMap.asStateFlow()

    /** 书籍key -> 总章节数 */
    private val _chapterCountMap = MutableStateFlow<Map<String, Int>>(emptyMap())
    val chapterCountMap: StateFlow<Map<String, Int>> = _chapterCountMap.asStateFlow()

    init {
        observeBooks()
    }

    private fun observeBooks() {
        viewModelScope.launch {
            // collectLatest cancels an unfinished progress lookup when a newer list arrives, so a
            // map built for an older list is never published; books is set first, so it can
            // briefly lead progressMap.
            bookRepository.observeBookshelf().collectLatest { items ->
                _books.value = items
                val map = mutableMapOf<String, ReadingProgress>()
                for (item in items) {
                    val progress = progressRepository.getProgress(item.sourceId, item.id)
                    if (progress != null) {
                        map[itemKey(item)] = progress
                    }
                }
                // The map is built locally and assigned once, replacing the old one, so removed
                // books drop out of it.
                _progressMap.value = map
            }
        }
    }

    fun remove(item: MediaItem) {
        viewModelScope.launch {
            bookRepository.removeFromBookshelf(item)
        }
    }

    fun removeBatch(items: List<MediaItem>) {
        if (items.isEmpty()) return
        // Items are removed one after another in a single coroutine, so an exception from one
        // removal stops the removals after it.
        viewModelScope.launch {
            for (item in items) {
                bookRepository.removeFromBookshelf(item)
            }
        }
    }

    /**
     * 继续阅读：找到上次阅读的章节（优先 URL 精确匹配，回退到索引匹配），
     * 并将整个章节列表连同目标章节一起回调给调用者。
     */
    fun continueReading(
        item: MediaItem,
        onReady: (chapters: List<ChapterItem>, targetChapter: ChapterItem?) -> Unit
    ) {
        viewModelScope.launch {
            val progress = progressRepository.getProgress(item.sourceId, item.id)
            // A failed chapter load becomes an empty list, which is reported as (emptyList, null).
            val chapters = runCatching {
                contentRepository.chapterList(item)
            }.getOrDefault(emptyList())

            if (chapters.isEmpty()) {
                onReady(emptyList(), null)
                return@launch
            }

            // 1) 按章节URL精确匹配
            // 2) URL 未匹配时按章节索引匹配
            // 3) 回退到第一章
            val targetChapter = if (progress != null) {
                // Example: if the saved chapterUrl is no longer in the list but chapterIndex 5
                // matches a chapter's index, that chapter is chosen; if neither matches, the first
                // chapter is used.
                chapters.find { it.url == progress.chapterUrl }
                    ?: chapters.find { it.index == progress.chapterIndex }
                    ?: chapters.first()
            } else {
                chapters.first()
            }

            onReady(chapters, targetChapter)
        }
    }

    /**
     * For example, sourceId "a" and id "b" give "a:b".
     */
    private fun itemKey(item: MediaItem) = "${item.sourceId}:${item.id}"

    fun progressFor(item: MediaItem): ReadingProgress? {
        return _progressMap.value[itemKey(item)]
    }

    /**
     * 异步加载书籍的章节信息（最新章节、总章数）。
     * 已有最新章节名的书籍跳过，避免重复请求。
     */
    fun enrichChapterInfo(items: List<MediaItem>) {
        viewModelScope.launch {
            for (item in items) {
                val key = itemKey(item)
                // The skip checks only lastChapterMap, so a book whose load failed or whose last
                // title was blank is fetched again on the next call.
                if (_lastChapterMap.value.containsKey(key)) continue
                val chapters = runCatching {
                    contentRepository.chapterList(item)
                }.getOrDefault(emptyList())
                if (chapters.isNotEmpty()) {
                    // Each update copies the map and adds one key, so entries only accumulate,
                    // including those of books later removed.
                    _chapterCountMap.value = _chapterCountMap.value + (key to chapters.size)
                    val lastTitle = chapters.lastOrNull()?.title
                    if (!lastTitle.isNullOrBlank()) {
                        _lastChapterMap.value = _lastChapterMap.value + (key to lastTitle)
                    }
                }
            }
        }
    }

}

/*
 * Drives a comic reader screen. init stores the item and chapter list, then loadContent fetches
 * one chapter's image URLs and publishes the images, loading and error states. Each load that
 * yields at least one image records reading progress. Page navigation moves through the image list
 * and moves to the neighbouring chapter when it runs past either end. The page mode mirrors a
 * preferences flow and changes only by writing that preference.
 */
package com.dalmeria.ui.screens.comic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ComicReaderViewModel(
    private val contentRepository: ContentRepository,
    private val progressRepository: ProgressRepository,
    private val preferences: PreferencesManager
) : ViewModel() {
    private val _images = MutableStateFlow<List<String>>(emptyList())
    val images: StateFlow<List<String>> = _images.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _chapterTitle = MutableStateFlow("")
    val chapterTitle: StateFlow<String> = _chapterTitle.asStateFlow()
    private val _chapters = MutableStateFlow<List<ChapterItem>>(emptyList())
    val chapters: StateFlow<List<ChapterItem>> = _chapters.asStateFlow()
    /** 翻页模式，跟随偏好设置（初始为 0） */
    private val _pageMode = MutableStateFlow(0)
    val pageMode: StateFlow<Int> = _pageMode
    init {
        viewModelScope.launch {
            // setPageMode writes only to preferences, so a new mode reaches pageMode through this
            // collector.
            preferences.comicPageModeFlow.collectLatest { _pageMode.value = it }
        }
    }
    /** 当前页索引 */
    private val _currentPage = MutableStateFlow(0)
    val currentPage: StateFlow<Int> = _currentPage.asStateFlow()
    private var currentItem: MediaItem? = null
    private var currentChapter: ChapterItem? = null
    /**
     * Set on every load and replayed by retry.
     */
    private var lastChapter: ChapterItem? = null
    private var loadJob: Job? = null
    fun init(item: MediaItem, chapters: List<ChapterItem>, chapter: ChapterItem) {
        currentItem = item
        _chapters.value = chapters
        currentChapter = chapter
        _chapterTitle.value = chapter.title
        loadContent(chapter)
    }

    /**
     * The page resets to 0 and the images are cleared before the fetch, so the old chapter's pages
     * are gone while the new one loads.
     */
    fun loadContent(chapter: ChapterItem) {
        currentChapter = chapter
        lastChapter = chapter
        _chapterTitle.value = chapter.title
        _currentPage.value = 0
        _images.value = emptyList()
        // A newer chapter cancels the fetch still in flight, so its late answer never lands here.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true; _error.value = null
            // runCatching also catches cancellation, so ensureActive rethrows it for a cancelled
            // job. Its result, its error and the loading reset below are then all skipped.
            runCatching {
                contentRepository.content(chapter)
            }.also { ensureActive() }.onSuccess { content ->
                val list = content.comicImages
                    ?.filter { it.isNotBlank() }
                    .orEmpty()
                _images.value = list
                if (list.isEmpty()) {
                    _error.value = "本章暂无可用图片，可能源已失效或章节待更新"
                } else {
                    // Progress is saved only when the chapter has usable images.
                    saveProgress()
                }
            }.onFailure {
                _images.value = emptyList()
                // A null or blank exception message falls back to the generic network text.
                _error.value = it.message?.takeIf { m -> m.isNotBlank() } ?: "加载失败，请检查网络或切换书源"
            }
            _loading.value = false
        }
    }

    fun retry() {
        lastChapter?.let { loadContent(it) }
    }

    fun setPageMode(mode: Int) {
        viewModelScope.launch { preferences.setComicPageMode(mode) }
    }

    /** 下一页，已是最后一页则切到下一章 */
    fun nextPage() {
        // With 5 images, page 4 moves to the next chapter. With no images, 0 < -1 fails, so it
        // moves straight to the next chapter.
        if (_currentPage.value < _images.value.size - 1) _currentPage.value++
        else nextChapter()
    }
    /** 上一页，已是第一页则切到上一章 */
    fun prevPage() {
        if (_currentPage.value > 0) _currentPage.value--
        else prevChapter()
    }
    fun goToPage(index: Int) { if (index in _images.value.indices) _currentPage.value = index }
    /**
     * Matches the current chapter by identity first, then by both index and url, then url alone,
     * then index alone. Returns -1 if nothing matches or no chapter is set.
     */
    private fun currentIndex(): Int {
        val list = _chapters.value
        val cur = currentChapter ?: return -1
        list.forEachIndexed { i, c -> if (c === cur) return i }
        var idx = list.indexOfFirst { it.index == cur.index && it.url == cur.url }
        if (idx >= 0) return idx
        idx = list.indexOfFirst { it.url == cur.url }
        if (idx >= 0) return idx
        return list.indexOfFirst { it.index == cur.index }
    }
    /**
     * Does nothing at the last chapter or when the current one is not found.
     */
    fun nextChapter() { val i = currentIndex(); if (i >= 0 && i + 1 < _chapters.value.size) loadContent(_chapters.value[i + 1]) }
    /**
     * Does nothing at the first chapter (i = 0) or when not found (i = -1).
     */
    fun prevChapter() { val i = currentIndex(); if (i > 0) loadContent(_chapters.value[i - 1]) }

    private fun saveProgress() {
        val item = currentItem ?: return
        val ch = currentChapter ?: return
        // Launched as its own job, so cancelling loadJob for a later chapter does not cancel this
        // save.
        viewModelScope.launch {
            progressRepository.saveProgress(
                sourceId = item.sourceId, itemId = item.id,
                chapterUrl = ch.url, chapterTitle = ch.title,
                chapterIndex = ch.index,
                itemType = "comic", itemTitle = item.title,
                itemCover = item.cover, itemAuthor = item.author,
                totalChapter = _chapters.value.size
            )
        }
    }
}

/*
 * Holds the state of one video's detail screen in private mutable flows, exposed as read-only
 * state flows. load shows the passed item at once, then fetches full detail and episodes in
 * parallel and reads the bookshelf flag, clearing the loading flag only after both fetches end.
 * toggleCollect and downloadVideo act on the current detail, so they do nothing until load has set
 * one.
 */
package com.dalmeria.ui.screens.video

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.download.DownloadManager
import com.dalmeria.core.download.DownloadState
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ContentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VideoDetailViewModel(
    private val contentRepository: ContentRepository,
    private val bookRepository: BookRepository,
    private val downloadManager: DownloadManager? = null
) : ViewModel() {

    private val _detail = MutableStateFlow<MediaItem?>(null)
    val detail: StateFlow<MediaItem?> = _detail.asStateFlow()

    private val _episodes = MutableStateFlow<List<ChapterItem>>(emptyList())
    val episodes: StateFlow<List<ChapterItem>> = _episodes.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _collected = MutableStateFlow(false)
    val collected: StateFlow<Boolean> = _collected.asStateFlow()

    private val _download = MutableStateFlow<DownloadState?>(null)
    val download: StateFlow<DownloadState?> = _download.asStateFlow()

    fun load(item: MediaItem) {
        _detail.value = item
        viewModelScope.launch {
            _loading.value = true
            // Detail and episodes run as child coroutines at the same time as loadCollected, and
            // the joins below keep loading true until both have finished.
            val detailJob = launch { loadDetail(item) }
            val episodesJob = launch { loadEpisodes(item) }
            loadCollected(item)
            detailJob.join()
            episodesJob.join()
            _loading.value = false
        }
    }

    private suspend fun loadDetail(item: MediaItem) {
        // On failure the error is dropped and the item passed to load stays as the detail.
        runCatching { contentRepository.detail(item) }
            .onSuccess { _detail.value = it }
    }

    private suspend fun loadEpisodes(item: MediaItem) {
        // On failure the list keeps its earlier value, which is empty on the first load.
        runCatching { contentRepository.chapterList(item) }
            .onSuccess { _episodes.value = it }
    }

    private suspend fun loadCollected(item: MediaItem) {
        _collected.value = bookRepository.isCollected(item)
    }

    fun toggleCollect() {
        val item = _detail.value ?: return
        viewModelScope.launch {
            // Decides from the cached flag and does not ask the repository again.
            if (_collected.value) {
                bookRepository.removeFromBookshelf(item)
                _collected.value = false
            } else {
                bookRepository.addToBookshelf(item)
                _collected.value = true
            }
        }
    }

    fun downloadVideo() {
        val item = _detail.value ?: return
        val manager = downloadManager ?: return
        viewModelScope.launch {
            // Resets any earlier state to downloading at zero progress before the content fetch
            // begins.
            _download.value = DownloadState(isDownloading = true, progress = 0f)
            val result = runCatching {
                // Without episodes, the item itself is fetched as a single chapter
                val chapter = _episodes.value.firstOrNull()
                    ?: ChapterItem(item.id, item.title, item.detailUrl, sourceId = item.sourceId)
                // Only the first episode's content is fetched.
                contentRepository.content(chapter)
            }
            // collect suspends until the manager's flow completes, and each emitted state replaces
            // the last.
            result.onSuccess { content ->
                manager.download(item, content).collect { state ->
                    _download.value = state
                }
            }
            // Only a failure of the content fetch is reported here, with the error's message
            // appended.
            result.exceptionOrNull()?.let { error ->
                _download.value = DownloadState(isDownloading = false, message = "下载失败：${error.message}")
            }
        }
    }
}

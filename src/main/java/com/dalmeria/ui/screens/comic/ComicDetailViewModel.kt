/*
 * Holds the state of one comic's detail screen as read-only flows: the item, its chapters, a
 * loading flag, whether it is on the bookshelf, and download progress. load first shows the item
 * it is given, then fetches the full detail and the chapter list concurrently while it also reads
 * the collected flag. toggleCollect and downloadComic both use the current detail, so they do
 * nothing until load has set it.
 */
package com.dalmeria.ui.screens.comic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.download.DownloadManager
import com.dalmeria.core.download.DownloadState
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ContentRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ComicDetailViewModel(
    private val contentRepository: ContentRepository,
    private val bookRepository: BookRepository,
    private val downloadManager: DownloadManager? = null
) : ViewModel() {

    private val _detail = MutableStateFlow<MediaItem?>(null)
    val detail: StateFlow<MediaItem?> = _detail.asStateFlow()

    private val _chapters = MutableStateFlow<List<ChapterItem>>(emptyList())
    val chapters: StateFlow<List<ChapterItem>> = _chapters.asStateFlow()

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
            // 并行请求 detail 和 chapterList，不等一个完成再请求另一个
            val detailJob = launch { loadDetail(item) }
            val chaptersJob = launch { loadChapters(item) }
            // Runs in the parent coroutine while the two child jobs proceed; the joins come
            // afterwards, so loading stays true until both fetches end.
            loadCollected(item)
            detailJob.join()
            chaptersJob.join()
            _loading.value = false
        }
    }

    private suspend fun loadDetail(item: MediaItem) {
        // A failed fetch is dropped silently and leaves the item passed to load as the detail.
        runCatching { contentRepository.detail(item) }.onSuccess { _detail.value = it }
    }

    private suspend fun loadChapters(item: MediaItem) {
        // On failure the chapters keep their previous value, which is an empty list the first
        // time.
        runCatching { contentRepository.chapterList(item) }.onSuccess { _chapters.value = it }
    }

    private suspend fun loadCollected(item: MediaItem) {
        _collected.value = bookRepository.isCollected(item)
    }

    fun toggleCollect() {
        val book = _detail.value ?: return
        viewModelScope.launch {
            // Branches on the cached flag and flips it only after the repository call returns.
            if (_collected.value) {
                bookRepository.removeFromBookshelf(book)
                _collected.value = false
            } else {
                bookRepository.addToBookshelf(book)
                _collected.value = true
            }
        }
    }

    /**
     * 下载整部漫画的所有章节图片。
     * 串行获取每个章节，更新进度。
     */
    fun downloadComic() {
        val book = _detail.value ?: return
        val dm = downloadManager ?: return
        // Snapshot taken at call time, so chapters that arrive later are not downloaded.
        val chapterList = _chapters.value

        viewModelScope.launch {
            _download.value = DownloadState(progress = 0f, isDownloading = true)
            val allImages = mutableListOf<String>()
            val result = runCatching {
                for ((index, ch) in chapterList.withIndex()) {
                    val content = contentRepository.content(ch)
                    // Chapters with null comicImages add nothing, and images stay in chapter
                    // order.
                    content.comicImages?.let { allImages.addAll(it) }
                    // Progress is chapters fetched over total chapters; for 3 chapters it reads
                    // 0.33, 0.67, then 1.0.
                    _download.value = DownloadState(
                        progress = if (chapterList.isNotEmpty()) (index + 1).toFloat() / chapterList.size else 1f,
                        isDownloading = true
                    )
                }
                allImages
            }
            // The download manager's states replace the fetch progress only after every chapter is
            // fetched; any exception stops the loop and is reported through onFailure.
            result.onSuccess { images ->
                dm.download(book, ContentResult.comic(images)).collect {
                    _download.value = it
                }
            }.onFailure { e ->
                _download.value = DownloadState(isDownloading = false, message = "下载失败：${e.message}")
            }
        }
    }
}

/*
 * Holds the UI state of a novel detail screen as separate state flows and changes it through the
 * public actions. Loading shows the passed item at once and then replaces it with fetched detail,
 * the chapter list and the shelf flag. Later actions all read the current detail: shelf toggling,
 * whole-book download and the source-change search. The download action also uses the chapter list
 * as it stands at call time. Each action runs in viewModelScope and writes its results back into
 * the flows the screen observes.
 */
package com.dalmeria.ui.screens.novel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.download.DownloadManager
import com.dalmeria.core.download.DownloadState
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.BookRepository
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.source.search.FuzzyMatch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 小说详情页 ViewModel：拉取「信息 + 目录」、收藏切换、「下载全本」、换源搜索。
 *
 * - [load] 并行调用 [contentRepository] 拉取信息与目录，同时查询收藏状态。
 * - [toggleCollect] 加入 / 移出书架。
 * - [downloadBook] 顺序拉取全部章节正文，拼接后交给 [DownloadManager] 写入。
 *   [downloadManager] 默认 null，为 null 时不下载。
 */
class NovelDetailViewModel(
    private val contentRepository: ContentRepository,
    private val bookRepository: BookRepository,
    private val downloadManager: DownloadManager? = null,
) : ViewModel() {

    /**
     * Starts null and is set by load; every action below returns early while it is still null.
     */
    private val _detail = MutableStateFlow<MediaItem?>(null)
    val detail: StateFlow<MediaItem?> = _detail.asStateFlow()

    /**
     * Stays empty until loadChapters succeeds, so downloadBook called before that sees no
     * chapters.
     */
    private val _chapters = MutableStateFlow<List<ChapterItem>>(emptyList())
    val chapters: StateFlow<List<ChapterItem>> = _chapters.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    private val _collected = MutableStateFlow(false)
    val collected: StateFlow<Boolean> = _collected.asStateFlow()

    /** 「下载全本」进度 / 错误 / 完成。 */
    private val _download = MutableStateFlow<DownloadState?>(null)
    val download: StateFlow<DownloadState?> = _download.asStateFlow()

    /** 换源对话框相关：开关、候选列表、加载、错误。 */
    private val _changeSourceOpen = MutableStateFlow(false)
    val changeSourceOpen: StateFlow<Boolean> = _changeSourceOpen.asStateFlow()

    private val _changeSourceCandidates = MutableStateFlow<List<MediaItem>>(emptyList())
    val changeSourceCandidates: StateFlow<List<MediaItem>> = _changeSourceCandidates.asStateFlow()

    private val _changeSourceLoading = MutableStateFlow(false)
    val changeSourceLoading: StateFlow<Boolean> = _changeSourceLoading.asStateFlow()

    private val _changeSourceError = MutableStateFlow<String?>(null)
    val changeSourceError: StateFlow<String?> = _changeSourceError.asStateFlow()

    /** 拉详情 + 目录（并行），同时查收藏状态；全部完成后结束加载状态。 */
    fun load(item: MediaItem) {
        _detail.value = item
        // The loading flag is set inside the coroutine, so it stays false until the coroutine
        // starts.
        viewModelScope.launch {
            _loading.value = true
            // 信息 + 目录并行
            val infoJob = launch { loadDetail(item) }
            val chapJob = launch { loadChapters(item) }
            // 收藏状态单独拉
            loadCollected(item)
            // Both joins are needed so that loading turns false only after both fetches finish,
            // whether they succeed or fail.
            infoJob.join()
            chapJob.join()
            _loading.value = false
        }
    }

    private suspend fun loadDetail(item: MediaItem) {
        runCatching { contentRepository.detail(item) }
            .onSuccess { _detail.value = it }
        // 失败时保留传入的条目
    }

    private suspend fun loadChapters(item: MediaItem) {
        runCatching { contentRepository.chapterList(item) }
            .onSuccess { _chapters.value = it }
        // 失败保留空目录
    }

    private suspend fun loadCollected(item: MediaItem) {
        runCatching { bookRepository.isCollected(item) }
            .onSuccess { _collected.value = it }
        // 失败时按未收藏显示，详情与目录照常加载
    }

    /** 加/取消收藏。 */
    fun toggleCollect() {
        // The item is taken from the current detail flow, so it is the fetched detail once
        // loadDetail has succeeded.
        val item = _detail.value ?: return
        viewModelScope.launch {
            // The branch follows the in-memory flag, not a fresh repository check; if a repository
            // call throws, the assignment after it is skipped and the flag keeps its old value.
            if (_collected.value) {
                bookRepository.removeFromBookshelf(item)
                _collected.value = false
            } else {
                bookRepository.addToBookshelf(item)
                _collected.value = true
            }
        }
    }

    /**
     * 「下载全本」：顺序拉每章正文（[contentRepository].content）进度归一 0..1，
     * 章节拼接作为整本内容写入 [DownloadManager]，其下载状态转发到 [download]。
     */
    fun downloadBook() {
        val item = _detail.value ?: return
        val dm = downloadManager ?: return
        // The chapter list is captured once; an empty list skips the loop, leaves progress at 0
        // and hands an empty text to the download manager.
        val chs = _chapters.value
        viewModelScope.launch {
            _download.value = DownloadState(progress = 0f, isDownloading = true)
            val content = runCatching {
                val sb = StringBuilder()
                chs.forEachIndexed { i, ch ->
                    val c = contentRepository.content(ch)
                    // A chapter with no novel text adds nothing to the book but still counts
                    // toward progress.
                    if (c.novelText != null) {
                        sb.append(ch.title).append("\n\n").append(c.novelText).append("\n\n")
                    }
                    // Progress is (i + 1) / size; with 4 chapters it reads 0.25, 0.5, 0.75, then
                    // 1.0.
                    _download.value = DownloadState(
                        progress = if (chs.isNotEmpty()) ((i + 1f) / chs.size) else 1f,
                        isDownloading = true,
                    )
                }
                sb.toString()
            }
            // An exception from any chapter fetch ends the loop and takes the failure branch, so
            // nothing is written. On success, every state the manager emits replaces the download
            // state until its flow completes.
            content.onSuccess { text ->
                // 按整本文本写入下载管理器
                dm.download(item, ContentResult.novel(text)).collect { state ->
                    _download.value = state
                }
            }.onFailure { e ->
                _download.value = DownloadState(
                    isDownloading = false,
                    message = "下载失败：${e.message}",
                    success = false,
                )
            }
        }
    }

    // =========================================================================
    // 换源
    // =========================================================================

    fun openChangeSource() {
        // Each open starts a new search, and the candidates from the previous search stay visible
        // until it finishes.
        _changeSourceOpen.value = true
        searchSameTitle()
    }

    fun closeChangeSource() {
        _changeSourceOpen.value = false
    }

    /** 换源：用当前书名搜索小说源，按书名包含关系与作者过滤候选，并排除自身。 */
    private fun searchSameTitle() {
        val current = _detail.value ?: return
        val title = current.title.trim()
        // With a blank title no search runs, so the loading flag and candidate list are left
        // unchanged.
        if (title.isBlank()) return
        viewModelScope.launch {
            _changeSourceLoading.value = true
            _changeSourceError.value = null
            // Only the first results page is searched.
            runCatching { contentRepository.search(SourceType.NOVEL, title, 1) }
                .onSuccess { results ->
                    val curAuthor = current.author?.trim()?.lowercase()
                    val filtered = results.filter { cand ->
                        // 过滤自身（同 source + 同 id 即同一书）
                        if (cand.sourceId == current.sourceId && cand.id == current.id) return@filter false
                        // 书名匹配（相等或任一包含另一）
                        val c = FuzzyMatch.normalize(cand.title)
                        val t = FuzzyMatch.normalize(title)
                        // The titles match in either direction: with normalized t = "abc" and c =
                        // "abcd", c contains t, so the candidate is kept.
                        val titleOk = c == t || c.contains(t) || t.contains(c)
                        if (!titleOk) return@filter false
                        // 双方作者都非空时才比对；否则仅靠书名
                        val candAuthor = cand.author?.trim()?.lowercase()
                        // With a known current author, a candidate is kept if its author is blank
                        // or equal after trimming and lowercasing. With no current author, every
                        // title match is kept.
                        if (!curAuthor.isNullOrBlank()) {
                            candAuthor.isNullOrBlank() || candAuthor == curAuthor
                        } else {
                            true
                        }
                    }
                    _changeSourceCandidates.value = filtered
                }
                .onFailure { e ->
                    _changeSourceError.value = e.message ?: "换源搜索失败"
                    // A failure clears the candidate list so no stale results appear next to the
                    // error.
                    _changeSourceCandidates.value = emptyList()
                }
            // Reached after both outcomes, because runCatching keeps the exception from skipping
            // this line.
            _changeSourceLoading.value = false
        }
    }

}

/*
 * Drives a novel reader screen: it holds the chapter list, the current chapter's text, the reading
 * position, menu state and change-source panel state as flows the UI collects, and mirrors reader
 * settings from PreferencesManager. Call init first, because loading, caching, progress saving and
 * source search all return early or skip work while no item is set. Chapter loads go through
 * loadChapter, which tries the offline cache, then the content repository, and writes fetched text
 * back to the cache. Position reports from the UI update lastTextPosition and lastPageIndex and
 * are saved through saveProgress, which also runs after each successful load. Changing source
 * searches by title, filters the results by title and author, then replaces the item and chapter
 * list and jumps to a matching chapter.
 */
package com.dalmeria.ui.screens.novel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalmeria.core.preferences.PreferencesManager
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.ChapterCacheRepository
import com.dalmeria.domain.repository.ContentRepository
import com.dalmeria.domain.repository.ProgressRepository
import com.dalmeria.ui.theme.ReaderBackgrounds
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * When chapterCacheRepository is null, cache reads, cache writes and the cached-index refresh are
 * all skipped, and chapters load only from contentRepository.
 */
class DalmeRiaViewModel(
    private val contentRepository: ContentRepository,
    internal val progressRepository: ProgressRepository,
    private val preferences: PreferencesManager,
    private val chapterCacheRepository: ChapterCacheRepository? = null,
) : ViewModel() {

    /**
     * Set by init and switchSource. While it is null, saveProgress and the cache calls do nothing.
     */
    private var currentItem: MediaItem? = null
    private var currentChapter: ChapterItem? = null
    /**
     * Holds the coroutine started by loadChapter so the next load can cancel it.
     */
    private var loadJob: Job? = null
    /**
     * A scroll ratio scaled to 0..10000. For example, ratio 0.37 is stored as 3700. It is reset to
     * 0 by loadContent but kept by loadChapter.
     */
    internal var lastTextPosition: Int = 0
    internal var lastPageIndex: Int = 0

    private val _content = MutableStateFlow("")
    val content: StateFlow<String> = _content.asStateFlow()
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    private val _fromCache = MutableStateFlow(false)
    val fromCache: StateFlow<Boolean> = _fromCache.asStateFlow()
    internal val _cachedIndices = MutableStateFlow<Set<Int>>(emptySet())
    val cachedIndices: StateFlow<Set<Int>> = _cachedIndices.asStateFlow()
    private val _chapters = MutableStateFlow<List<ChapterItem>>(emptyList())
    val chapters: StateFlow<List<ChapterItem>> = _chapters.asStateFlow()

    private val _chapterTitle = MutableStateFlow("")
    val chapterTitle: StateFlow<String> = _chapterTitle.asStateFlow()
    /**
     * Eager sharing keeps .value current, so increaseFontSize, decreaseFontSize and
     * toggleNightMode can read it synchronously. Each setting shows its default until the
     * preference flow emits.
     */
    val fontSize: StateFlow<Float> = preferences.novelFontSizeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_FONT_SIZE)
    val bgIndex: StateFlow<Int> = preferences.novelBgIndexFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_BG_INDEX)
    val nightMode: StateFlow<Boolean> = preferences.novelNightFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val pageMode: StateFlow<Int> = preferences.novelPageModeFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val pageAnim: StateFlow<Int> = preferences.novelPageAnimFlow.stateIn(viewModelScope, SharingStarted.Eagerly, 1)
    val hideTopBar: StateFlow<Boolean> = preferences.novelHideTopBarFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val hideBottomBar: StateFlow<Boolean> = preferences.novelHideBottomBarFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val hideChapterTitle: StateFlow<Boolean> = preferences.novelHideChapterTitleFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val lineHeight: StateFlow<Float> = preferences.novelLineHeightFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_LINE_HEIGHT)
    val paragraphSpacing: StateFlow<Float> = preferences.novelParagraphSpacingFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_PARAGRAPH_SPACING)
    val sidePadding: StateFlow<Float> = preferences.novelSidePaddingFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_SIDE_PADDING)
    val autoPage: StateFlow<Boolean> = preferences.novelAutoPageFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    val autoPageInterval: StateFlow<Int> = preferences.novelAutoPageIntervalFlow.stateIn(viewModelScope, SharingStarted.Eagerly, PreferencesManager.DEFAULT_AUTO_PAGE_INTERVAL)
    val volumePage: StateFlow<Boolean> = preferences.novelVolumePageFlow.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // 菜单
    private val _showMenu = MutableStateFlow(false)
    val showMenu: StateFlow<Boolean> = _showMenu.asStateFlow()
    private val _menuTab = MutableStateFlow(0)
    val menuTab: StateFlow<Int> = _menuTab.asStateFlow()

    private val _currentChapterIndex = MutableStateFlow(0)
    val currentChapterIndex: StateFlow<Int> = _currentChapterIndex.asStateFlow()
    /**
     * Reset to 0 together with lastTextPosition whenever loadContent starts a chapter from the
     * top.
     */
    internal val _initialTextPosition = MutableStateFlow(0)
    val initialTextPosition: StateFlow<Int> = _initialTextPosition.asStateFlow()

    internal val _initialPageIndex = MutableStateFlow(0)
    val initialPageIndex: StateFlow<Int> = _initialPageIndex.asStateFlow()

    // 换源
    private val _changeSourceOpen = MutableStateFlow(false)
    val changeSourceOpen: StateFlow<Boolean> = _changeSourceOpen.asStateFlow()
    private val _changeSourceCandidates = MutableStateFlow<List<MediaItem>>(emptyList())
    val changeSourceCandidates: StateFlow<List<MediaItem>> = _changeSourceCandidates.asStateFlow()
    private val _changeSourceLoading = MutableStateFlow(false)
    val changeSourceLoading: StateFlow<Boolean> = _changeSourceLoading.asStateFlow()

    // 换源：只保留同一作者的书源（默认开）
    private val _sameAuthorOnly = MutableStateFlow(true)
    val sameAuthorOnly: StateFlow<Boolean> = _sameAuthorOnly.asStateFlow()
    private val _changeSourceError = MutableStateFlow<String?>(null)
    val changeSourceError: StateFlow<String?> = _changeSourceError.asStateFlow()

    // 当前书籍信息（从 MediaItem 取，供换源匹配）
    private val _currentTitle = MutableStateFlow("")
    val currentTitle: StateFlow<String> = _currentTitle.asStateFlow()
    private val _currentAuthor = MutableStateFlow<String?>(null)
    val currentAuthor: StateFlow<String?> = _currentAuthor.asStateFlow()

    // 音量键翻页：发射方向（-1 上一页 / 1 下一页）
    private val _pageTurn = MutableSharedFlow<Int>(extraBufferCapacity = 4, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val pageTurn: SharedFlow<Int> = _pageTurn.asSharedFlow()

    /**
     * Holds the unfiltered search results, so toggling sameAuthorOnly can filter again without a
     * new search.
     */
    private var allCandidates: List<MediaItem> = emptyList()

    /**
     * Sets the item, chapter list and title state synchronously, so a change-source search started
     * right away already sees the book title and author.
     */
    fun init(item: MediaItem, chapters: List<ChapterItem>, chapter: ChapterItem) {
        currentItem = item
        _chapters.value = chapters
        currentChapter = chapter
        _chapterTitle.value = chapter.title
        _currentTitle.value = item.title
        _currentAuthor.value = item.author
        viewModelScope.launch {
            // 恢复上次阅读位置、刷新已缓存章节标记后再加载起始章节
            InitLoader(chapter, this@DalmeRiaViewModel, item).load()
        }
    }

    /**
     * A failing lookup is shown as "no chapters cached" rather than as an error.
     */
    fun refreshCachedIndices() {
        val item = currentItem ?: return
        val repo = chapterCacheRepository ?: return
        viewModelScope.launch {
            _cachedIndices.value = runCatching { repo.cachedIndices(item.sourceId, item.id) }.getOrDefault(emptySet())
        }
    }

    /** 手动缓存：把当前已显示的章节正文写入离线缓存库 */
    fun cacheCurrentChapter() {
        // The text is read before the coroutine starts, so the chapter and body saved always
        // belong together. A failed save is ignored, and the cached indices are refreshed either
        // way.
        val item = currentItem ?: return
        val chapter = currentChapter ?: return
        val repo = chapterCacheRepository ?: return
        val text = _content.value
        if (text.isBlank()) return
        viewModelScope.launch {
            runCatching { repo.saveCache(item, chapter.index, chapter.title, chapter.url, text) }
            refreshCachedIndices()
        }
    }

    /**
     * Starts the chapter from its beginning. loadChapter alone keeps the current position values.
     */
    fun loadContent(chapter: ChapterItem) {
        lastTextPosition = 0; _initialTextPosition.value = 0
        lastPageIndex = 0; _initialPageIndex.value = 0
        loadChapter(chapter)
    }

    /**
     * Chapter, title and index are updated before the coroutine starts, so the UI shows the new
     * chapter at once, even if the body is still loading or the load fails.
     */
    internal fun loadChapter(chapter: ChapterItem) {
        currentChapter = chapter
        _chapterTitle.value = chapter.title
        _currentChapterIndex.value = chapter.index
        val item = currentItem
        // A newer chapter cancels the load still in flight, so an older body never shows under it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _loading.value = true
            _error.value = null

            // 优先读取离线缓存
            val cached = if (item != null && chapterCacheRepository != null) {
                runCatching { chapterCacheRepository.getCached(item.sourceId, item.id, chapter.index) }.getOrNull()
            } else null
            // Stops here if a newer load cancelled this job during the cache read.
            ensureActive()
            // A blank cached body counts as a miss.
            if (!cached.isNullOrBlank()) {
                _content.value = cached
                _fromCache.value = true
                saveProgress()
                _loading.value = false
                return@launch
            }

            // 无缓存时从书源加载，成功后写入缓存
            _fromCache.value = false
            // runCatching also catches CancellationException, so the ensureActive that follows
            // rethrows it. Without that step, a cancelled load could write its result over the
            // newer chapter.
            runCatching { contentRepository.content(chapter) }
                .also { ensureActive() }
                .onSuccess {
                    // Text made only of whitespace is treated as empty. Non-empty text is stored
                    // untrimmed.
                    val txt = it.novelText?.trim().orEmpty()
                    if (txt.isEmpty()) {
                        _content.value = ""
                        _error.value = "本章正文为空：该书源可能已失效，可在菜单中「切换书源」重试"
                    } else {
                        _content.value = it.novelText.orEmpty()
                        saveProgress()
                        if (item != null && chapterCacheRepository != null) {
                            // A failed cache write is ignored; the chapter still shows from the
                            // network text.
                            runCatching { chapterCacheRepository.saveCache(item, chapter.index, chapter.title, chapter.url, _content.value) }
                        }
                    }
                }
                // A failed load clears the previous chapter's text, so it is neither shown nor cached under this one
                .onFailure { _content.value = ""; _error.value = it.message ?: "加载失败" }
            // Not reached when the job is cancelled, but the load that cancelled it sets loading
            // itself.
            _loading.value = false
        }
    }

    /**
     * An index outside the chapter list is ignored.
     */
    fun switchChapter(index: Int) {
        val ch = _chapters.value
        if (index in ch.indices) loadContent(ch[index])
    }

    /**
     * Finds the current chapter's position in the list. It tries an identity match first, then
     * index and url, then url alone, then index alone, so it still works after the list has been
     * rebuilt with equal but separate objects. It returns -1 when nothing matches or no chapter is
     * current.
     */
    private fun currentIndex(): Int {
        val ch = _chapters.value
        val cur = currentChapter ?: return -1
        var idx = ch.indexOfFirst { it === cur }
        if (idx < 0) idx = ch.indexOfFirst { it.index == cur.index && it.url == cur.url }
        if (idx < 0) idx = ch.indexOfFirst { it.url == cur.url }
        if (idx < 0) idx = ch.indexOfFirst { it.index == cur.index }
        return idx
    }
    /**
     * Does nothing on the last chapter or when the current chapter cannot be found.
     */
    fun nextChapter() { val idx = currentIndex(); val ch = _chapters.value; if (idx >= 0 && idx + 1 < ch.size) loadContent(ch[idx + 1]) }
    /**
     * Does nothing on the first chapter, and also when currentIndex returns -1.
     */
    fun prevChapter() { val idx = currentIndex(); if (idx > 0) loadContent(_chapters.value[idx - 1]) }

    /**
     * Picks the first step above the current size, or stays at the largest step. With steps 14, 16
     * and 18, a current size of 17 gives 18, and 18 stays 18.
     */
    fun increaseFontSize() { val cur = fontSize.value; val next = ReaderBackgrounds.fontSizeSteps.firstOrNull { it > cur } ?: ReaderBackgrounds.fontSizeSteps.last(); viewModelScope.launch { preferences.setNovelFontSize(next) } }
    /**
     * Picks the last step below the current size, or stays at the smallest step. With steps 14, 16
     * and 18, a current size of 15 gives 14.
     */
    fun decreaseFontSize() { val cur = fontSize.value; val next = ReaderBackgrounds.fontSizeSteps.lastOrNull { it < cur } ?: ReaderBackgrounds.fontSizeSteps.first(); viewModelScope.launch { preferences.setNovelFontSize(next) } }
    fun setBackground(index: Int) { viewModelScope.launch { preferences.setNovelBgIndex(index) } }
    /**
     * Writes the opposite of the last seen value, which can lag a moment behind a write still in
     * progress.
     */
    fun toggleNightMode() { viewModelScope.launch { preferences.setNovelNight(!nightMode.value) } }
    fun setPageMode(mode: Int) { viewModelScope.launch { preferences.setNovelPageMode(mode) } }
    fun setPageAnim(anim: Int) { viewModelScope.launch { preferences.setNovelPageAnim(anim) } }
    fun setHideTopBar(value: Boolean) { viewModelScope.launch { preferences.setNovelHideTopBar(value) } }
    fun setHideBottomBar(value: Boolean) { viewModelScope.launch { preferences.setNovelHideBottomBar(value) } }
    fun setHideChapterTitle(value: Boolean) { viewModelScope.launch { preferences.setNovelHideChapterTitle(value) } }
    fun setLineHeight(value: Float) { viewModelScope.launch { preferences.setNovelLineHeight(value) } }
    fun setParagraphSpacing(value: Float) { viewModelScope.launch { preferences.setNovelParagraphSpacing(value) } }
    fun setSidePadding(value: Float) { viewModelScope.launch { preferences.setNovelSidePadding(value) } }
    fun setAutoPage(value: Boolean) { viewModelScope.launch { preferences.setNovelAutoPage(value) } }
    fun setAutoPageInterval(value: Int) { viewModelScope.launch { preferences.setNovelAutoPageInterval(value) } }
    fun setVolumePage(value: Boolean) { viewModelScope.launch { preferences.setNovelVolumePage(value) } }

    /** 音量键翻页：-1 上一页 / 1 下一页 */
    fun volumePrevPage() { _pageTurn.tryEmit(-1) }
    fun volumeNextPage() { _pageTurn.tryEmit(1) }

    fun toggleMenu() { _showMenu.value = !_showMenu.value }
    fun setMenuTab(tab: Int) { _menuTab.value = tab }

    /** 打开换源面板并搜索同名候选 */
    fun openChangeSource() {
        _changeSourceOpen.value = true
        searchSameTitle()
    }

    fun closeChangeSource() {
        _changeSourceOpen.value = false
    }

    fun setSameAuthorOnly(value: Boolean) {
        _sameAuthorOnly.value = value
        filterCandidates()
    }

    /**
     * Only the first results page is searched. If the title is blank, nothing is launched, so the
     * old candidates remain.
     */
    private fun searchSameTitle() {
        val title = _currentTitle.value
        if (title.isBlank()) return
        viewModelScope.launch {
            _changeSourceLoading.value = true
            _changeSourceError.value = null
            runCatching { contentRepository.search(SourceType.NOVEL, title, 1) }
                .onSuccess {
                    allCandidates = it
                    filterCandidates()
                }
                .onFailure {
                    _changeSourceError.value = it.message ?: "换源搜索失败"
                    allCandidates = emptyList()
                    _changeSourceCandidates.value = emptyList()
                }
            _changeSourceLoading.value = false
        }
    }

    /**
     * 过滤候选源：
     *   - 排除当前源
     *   - 标题模糊匹配（同一本书，不同源换源）
     *   - 同一作者：候选作者与当前作者一致（或候选未提供作者时放行）
     */
    private fun filterCandidates() {
        // The current item itself is always excluded. A title passes if either title contains the
        // other, ignoring case. For example, current "Foo" keeps the candidates "foo" and "Foo
        // Bar", but not "Bar".
        val cur = _currentTitle.value.trim()
        val curAuthor = _currentAuthor.value
        val curItem = currentItem
        val onlyAuthor = _sameAuthorOnly.value
        val filtered = allCandidates.filter { c ->
            if (curItem != null && c.sourceId == curItem.sourceId && c.id == curItem.id) return@filter false
            val tOk = c.title.trim().equals(cur, ignoreCase = true) ||
                c.title.contains(cur, ignoreCase = true) ||
                cur.contains(c.title.trim(), ignoreCase = true)
            if (!tOk) return@filter false
            if (!onlyAuthor) return@filter true
            val ca = c.author?.trim()
            val cu = curAuthor?.trim()
            // 当前无作者信息时不过滤；候选未提供作者也放行；否则要求一致
            if (cu.isNullOrBlank()) true else (ca.isNullOrBlank() || ca.equals(cu, ignoreCase = true))
        }
        _changeSourceCandidates.value = filtered
    }

    /** 切换到候选源：加载其目录并定位同名章节 */
    fun switchSource(target: MediaItem) {
        // The title is captured before the launch, so the target chapter is chosen by the chapter
        // current when switchSource was called.
        val curChapter = currentChapter
        val curTitle = curChapter?.title.orEmpty()
        viewModelScope.launch {
            _changeSourceLoading.value = true
            _changeSourceError.value = null
            runCatching { contentRepository.chapterList(target) }
                .onSuccess { newChapters ->
                    if (newChapters.isEmpty()) {
                        _changeSourceError.value = "该源无章节"
                        _changeSourceLoading.value = false
                        return@onSuccess
                    }
                    // 优先同名章节，其次标题包含当前章节名，都找不到则从第一章开始
                    val seek = newChapters.indexOfFirst { it.title.trim() == curTitle.trim() }
                        .takeIf { it >= 0 }
                        ?: newChapters.indexOfFirst { it.title.contains(curTitle, ignoreCase = true) }
                            .takeIf { it >= 0 }
                        ?: 0
                    // Item and list are replaced only after a non-empty chapter list arrives. A
                    // failure leaves the current source untouched.
                    currentItem = target
                    _chapters.value = newChapters
                    _currentTitle.value = target.title
                    _currentAuthor.value = target.author
                    loadContent(newChapters[seek])
                    _changeSourceOpen.value = false
                }
                .onFailure { _changeSourceError.value = it.message ?: "切换源失败" }
            _changeSourceLoading.value = false
        }
    }

    /**
     * Reports for any chapter other than the current one are dropped, which covers late callbacks
     * from the previous chapter. For example, a ratio of 1.2 is clamped to 1 and stored as 10000,
     * and a repeated value skips the save.
     */
    fun saveScrollRatio(chapterIndex: Int, ratio: Float) {
        val cur = currentChapter
        if (cur == null || cur.index != chapterIndex) return
        val pos = (ratio.coerceIn(0f, 1f) * 10000).toInt()
        if (pos == lastTextPosition) return
        lastTextPosition = pos
        saveProgress()
    }

    /**
     * Negative pages are clamped to 0, and an unchanged page is not saved again.
     */
    fun savePageIndex(chapterIndex: Int, page: Int) {
        val cur = currentChapter
        if (cur == null || cur.index != chapterIndex) return
        val p = page.coerceAtLeast(0)
        if (p == lastPageIndex) return
        lastPageIndex = p
        saveProgress()
    }

    /**
     * The position fields are read when the coroutine runs, not when it is launched. Each call
     * launches a separate write, and the chapter total comes from the current list size.
     */
    private fun saveProgress() {
        val item = currentItem ?: return
        val ch = currentChapter ?: return
        viewModelScope.launch {
            progressRepository.saveProgress(
                item.sourceId,
                item.id,
                ch.url,
                ch.title,
                ch.index,
                lastTextPosition,
                itemType = "novel",
                itemTitle = item.title,
                itemCover = item.cover,
                itemAuthor = item.author,
                pageIndex = lastPageIndex,
                totalChapter = _chapters.value.size,
            )
        }
    }
}

/*
 * Holds the book-source list and its UI state in StateFlows, and drives source management through
 * SourceRepository: importing from raw text or a downloaded URL, deleting, and enabling or
 * disabling sources one at a time or in batches. Each repository change runs in viewModelScope
 * and, once the repository call returns, reloads the list through refresh(). The availability
 * check tests sources one by one. It tracks IDs in progress in testing and pass/fail results in
 * testResults, and disableFailedSources later reads those results. Messages stay in message until
 * consumeMessage clears them. The sort and group helpers are pure functions over the list they are
 * given.
 */
package com.dalmeria.ui.screens.source

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.dalmeria.core.network.HttpClient
import com.dalmeria.data.repository.SourceRepositoryImpl
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.domain.repository.SourceRepository
import com.dalmeria.source.category.SourceCategory
import com.dalmeria.source.manager.SourceManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SourceManageViewModel(
    private val sourceRepository: SourceRepository,
    private val sourceRepositoryImpl: SourceRepositoryImpl? = null
) : ViewModel() {

    private val _sources = MutableStateFlow<List<SourceInfo>>(emptyList())
    val sources: StateFlow<List<SourceInfo>> = _sources.asStateFlow()

    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** 供 UI 显示的消息，通过 consumeMessage 清空。 */
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message.asStateFlow()

    /** 下载进度（0~1），未在下载时为 null。 */
    private val _downloadProgress = MutableStateFlow<Float?>(null)
    val downloadProgress: StateFlow<Float?> = _downloadProgress.asStateFlow()

    private val _downloading = MutableStateFlow(false)
    val downloading: StateFlow<Boolean> = _downloading.asStateFlow()

    /**
     * Initializers run in declaration order, so _testing and _testResults below are not yet
     * assigned when this block runs; refresh only touches _sources.
     */
    init {
        refresh()
    }

    // ===== 可用性检测 =====
    /** 正在检测可用性的书源 ID。 */
    private val _testing = MutableStateFlow<Set<String>>(emptySet())
    val testing: StateFlow<Set<String>> = _testing.asStateFlow()

    /** 书源 ID → 是否检测通过；未检测过的源不在此 map 中。 */
    private val _testResults = MutableStateFlow<Map<String, Boolean>>(emptyMap())
    val testResults: StateFlow<Map<String, Boolean>> = _testResults.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            _sources.value = sourceRepository.getAllSources()
        }
    }

    /** 持有 SourceRepositoryImpl 时观察书源变化自动刷新列表，否则只刷新一次。 */
    fun observe() {
        // Without an impl, observe() refreshes once and returns; with one, each emission replaces
        // the list, with no explicit refresh needed.
        val impl = sourceRepositoryImpl ?: run { refresh(); return }
        viewModelScope.launch {
            impl.observeSources().collect { _sources.value = it }
        }
    }

    fun importSource(rawContent: String, fileName: String? = null) {
        viewModelScope.launch {
            _loading.value = true
            _message.value = null
            try {
                val imported = sourceRepository.importSource(rawContent, fileName)
                // A single imported source is reported by name and type; any other count, such as
                // 3, is reported as "3 个源".
                _message.value = if (imported.size == 1) {
                    "导入成功：${imported[0].name}（${imported[0].type}）"
                } else {
                    "导入成功：${imported.size} 个源"
                }
                // The list is reloaded only on success; a failure leaves the current list and sets
                // the failure message.
                refresh()
            } catch (e: Exception) {
                _message.value = "导入失败：${e.message}"
            } finally {
                _loading.value = false
            }
        }
    }

    /** 从网址下载并导入书源。 */
    fun importFromUrl(url: String) {
        viewModelScope.launch {
            _loading.value = true
            _downloading.value = true
            _downloadProgress.value = 0f
            _message.value = "正在下载书源…"
            try {
                // 先下载到临时文件再读取内容
                val content = withContext(Dispatchers.IO) {
                    // The content is read before the finally block, which deletes the temp file
                    // whether or not the download succeeded.
                    val tmpFile = File.createTempFile("booksource", ".json")
                    try {
                        // When the total is known, the ratio is clamped to 0..1. When the total is
                        // unknown, progress is downloaded/(downloaded + 1 MiB) capped at 0.99, so
                        // 1 MiB gives 0.5 and 3 MiB gives 0.75, never reaching 1.
                        HttpClient.downloadFile(url, tmpFile) { downloaded, total ->
                            _downloadProgress.value = if (total > 0) {
                                (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                            } else {
                                (downloaded.toFloat() / (downloaded + 1_048_576L).toFloat())
                                    .coerceIn(0f, 0.99f)
                            }
                        }
                        tmpFile.readText()
                    } finally {
                        tmpFile.delete()
                    }
                }
                // 文件名取自网址，不同网址导入的首个源不会互相覆盖
                val imported = sourceRepository.importSource(content, SourceManager.fileNameFromUrl(url))
                _message.value = "从网址导入成功：${imported.size} 个源"
                refresh()
            } catch (e: Exception) {
                // 超时错误单独给出提示
                val msg = e.message ?: e.javaClass.simpleName
                _message.value = when {
                    // A timeout is detected by the case-insensitive English word or the Chinese
                    // "超时" in the message.
                    msg.contains("timeout", ignoreCase = true) || msg.contains("超时") ->
                        "下载失败：网络超时（书源文件较大），请检查网络后重试"
                    else -> "导入失败：$msg"
                }
            } finally {
                // All three flags are reset on every path, so progress returns to null after both
                // success and failure.
                _loading.value = false
                _downloading.value = false
                _downloadProgress.value = null
            }
        }
    }

    fun deleteSource(source: SourceInfo) {
        viewModelScope.launch {
            sourceRepository.deleteSource(source.id)
            refresh()
        }
    }

    fun toggleEnabled(source: SourceInfo) {
        viewModelScope.launch {
            // The new state is the negation of the passed snapshot's enabled flag, not a fresh
            // read from the repository.
            sourceRepository.setSourceEnabled(source.id, !source.enabled)
            refresh()
        }
    }

    /** 批量启用/禁用指定的书源。 */
    fun setEnabledBatch(sources: List<SourceInfo>, enabled: Boolean) {
        viewModelScope.launch {
            // The calls run one after another, and the list is reloaded once after the loop
            // finishes.
            sources.forEach { sourceRepository.setSourceEnabled(it.id, enabled) }
            refresh()
        }
    }

    /** 批量启用/禁用指定的书源（setEnabledBatch 的别名）。 */
    fun setAllEnabled(list: List<SourceInfo>, enabled: Boolean) {
        setEnabledBatch(list, enabled)
    }

    /** 批量删除指定的书源。 */
    fun deleteBatch(sources: List<SourceInfo>) {
        viewModelScope.launch {
            sources.forEach { sourceRepository.deleteSource(it.id) }
            // The count is the size of the requested list, not a count read back from the
            // repository.
            _message.value = "已删除 ${sources.size} 个源"
            refresh()
        }
    }

    // ===== 可用性检测 =====

    /** 对指定书源（默认全部）做可用性检测，结果写入 [testResults]。 */
    fun testSources(sources: List<SourceInfo> = _sources.value) {
        // An empty list returns at once and sets no message; the default argument is the list
        // current at call time.
        if (sources.isEmpty()) return
        viewModelScope.launch {
            // This starts from the existing results, so the summary counts every source ever
            // tested. For example, 2 earlier failures plus 3 new passes report "5 个源中 2 个".
            val results = _testResults.value.toMutableMap()
            for (src in sources) {
                _testing.value = _testing.value + src.id
                // A source with no adapter counts as passing; any exception thrown while testing
                // counts as a failure.
                val ok = runCatching {
                    // 没有适配器的源视为可用；否则跑 adapter.test()
                    sourceRepository.getAdapter(src.id)?.test() ?: true
                }.getOrDefault(false)
                results[src.id] = ok
                // A copy is published after each source so the UI sees results arrive one at a
                // time.
                _testResults.value = results.toMap()
                _testing.value = _testing.value - src.id
            }
            val failed = results.values.count { !it }
            _message.value = if (failed == 0) {
                "检测完成：全部源可用"
            } else {
                "检测完成：${results.size} 个源中 $failed 个疑似失效"
            }
        }
    }

    /** 一键禁用检测结果中判定为失效的书源。 */
    fun disableFailedSources() {
        // Failed IDs are read synchronously, so a test run still in progress contributes only the
        // results written so far.
        val failedIds = _testResults.value.filterValues { !it }.keys
        if (failedIds.isEmpty()) {
            _message.value = "尚未检测到失效源，请先「检测可用性」"
            return
        }
        viewModelScope.launch {
            failedIds.forEach { sourceRepository.setSourceEnabled(it, false) }
            _message.value = "已禁用 ${failedIds.size} 个失效源"
            refresh()
        }
    }

    fun clearTestResults() {
        // Only the results are cleared; the testing set is left unchanged.
        _testResults.value = emptyMap()
    }

    fun consumeMessage() {
        _message.value = null
    }

    fun countByType(list: List<SourceInfo>, type: SourceType): Int =
        list.count { it.type == type }

    /** 按分类分组书源。 */
    fun groupByCategory(list: List<SourceInfo>): Map<String, List<SourceInfo>> =
        SourceCategory.groupByCategory(list)

    /** 排序分类列表（按书源数量降序）。 */
    fun sortedCategories(list: List<SourceInfo>): List<String> =
        groupByCategory(list).entries
            .sortedByDescending { it.value.size }
            .map { it.key }

    /**
     * 按排序方式排序书源列表。
     * 默认 = 原序；NAME=名称；TYPE=类型+名称；CATEGORY=分类+名称；ENABLED=启用优先。
     */
    fun sortSources(list: List<SourceInfo>, sortBy: SourceSortOrder): List<SourceInfo> =
        when (sortBy) {
            // The same list instance is returned, unsorted.
            SourceSortOrder.DEFAULT -> list
            SourceSortOrder.NAME -> list.sortedBy { it.name }
            // Types are ordered by the enum constant's name string, not its ordinal, and ties are
            // broken by source name.
            SourceSortOrder.TYPE -> list.sortedWith(compareBy({ it.type.name }, { it.name }))
            SourceSortOrder.CATEGORY -> list.sortedWith(compareBy({ it.category }, { it.name }))
            // Enabled sources come first, and the stable sort keeps the original order within each
            // group.
            SourceSortOrder.ENABLED -> list.sortedByDescending { it.enabled }
        }
}

/*
 * Keeps the app's user settings in one Preferences DataStore. Each setting is exposed as a Flow
 * that substitutes a default when its key is missing, and it has a suspend setter that writes it
 * through DataStore.edit. Every flow maps the same dataStore.data snapshot, so a write to any key
 * makes all of them emit again, even if their own value did not change. Search concurrency is
 * clamped on both write and read. Search history is kept per SourceType as one joined string,
 * newest first, de-duplicated and capped.
 */
package com.dalmeria.core.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dalmeria.domain.model.SourceType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The one preferences file (datastore/settings.preferences_pb) that PreferencesManager reads and writes. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Holds no state beyond the Context. Every read and write goes through the shared
 * Context.dataStore property, so separate instances see the same values.
 */
class PreferencesManager(private val context: Context) {

    companion object {
        // 基础主题
        val KEY_DARK_THEME = booleanPreferencesKey("dark_theme")
        /**
         * Meant to hold THEME_MODE_LIGHT, THEME_MODE_DARK or THEME_MODE_SYSTEM, but nothing in
         * setDarkThemeMode rejects other ints.
         */
        val KEY_DARK_THEME_MODE = intPreferencesKey("dark_theme_mode")

        // 小说阅读器
        val KEY_NOVEL_FONT_SIZE = floatPreferencesKey("novel_font_size")
        val KEY_NOVEL_BG_INDEX = intPreferencesKey("novel_bg_index")
        val KEY_NOVEL_NIGHT = booleanPreferencesKey("novel_night")
        val KEY_NOVEL_PAGE_MODE = intPreferencesKey("novel_page_mode")
        val KEY_NOVEL_PAGE_ANIM = intPreferencesKey("novel_page_anim")
        val KEY_NOVEL_HIDE_TOPBAR = booleanPreferencesKey("novel_hide_topbar")
        val KEY_NOVEL_HIDE_BOTTOMBAR = booleanPreferencesKey("novel_hide_bottombar")
        val KEY_NOVEL_HIDE_CHAPTER_TITLE = booleanPreferencesKey("novel_hide_chapter_title")
        val KEY_NOVEL_LINE_HEIGHT = floatPreferencesKey("novel_line_height")
        val KEY_NOVEL_PARAGRAPH_SPACING = floatPreferencesKey("novel_paragraph_spacing")
        val KEY_NOVEL_SIDE_PADDING = floatPreferencesKey("novel_side_padding")
        val KEY_NOVEL_AUTO_PAGE = booleanPreferencesKey("novel_auto_page")
        val KEY_NOVEL_AUTO_PAGE_INTERVAL = intPreferencesKey("novel_auto_page_interval")
        val KEY_NOVEL_VOLUME_PAGE = booleanPreferencesKey("novel_volume_page")

        // 漫画 / 视频
        val KEY_COMIC_PAGE_MODE = intPreferencesKey("comic_page_mode")
        val KEY_VIDEO_AUTO_PLAY = booleanPreferencesKey("video_auto_play")

        // 搜索
        val KEY_SEARCH_CONCURRENCY = intPreferencesKey("search_concurrency")
        val KEY_FUZZY_SEARCH = booleanPreferencesKey("fuzzy_search")

        // 按 SourceType 分的搜索历史
        val KEY_SEARCH_HISTORY_NOVEL = stringPreferencesKey("search_history_novel")
        val KEY_SEARCH_HISTORY_COMIC = stringPreferencesKey("search_history_comic")
        val KEY_SEARCH_HISTORY_VIDEO = stringPreferencesKey("search_history_video")

        /**
         * Used by addSearchHistory: after the new keyword is put in front, only the first 20
         * entries are kept.
         */
        const val MAX_SEARCH_HISTORY = 20
        /**
         * Reads and writes both clamp concurrency into 1..16, so a stored 0 reads as 1 and a
         * request for 40 is saved as 16.
         */
        const val MAX_SEARCH_CONCURRENCY = 16

        const val THEME_MODE_LIGHT = 0
        const val THEME_MODE_DARK = 1
        const val THEME_MODE_SYSTEM = 2

        const val DEFAULT_FONT_SIZE = 18f
        const val DEFAULT_BG_INDEX = 0
        const val DEFAULT_AUTO_PAGE_INTERVAL = 20
        const val DEFAULT_LINE_HEIGHT = 1.6f
        const val DEFAULT_PARAGRAPH_SPACING = 0f
        const val DEFAULT_SIDE_PADDING = 20f
        const val DEFAULT_SEARCH_CONCURRENCY = 6
        const val DEFAULT_FUZZY_SEARCH = true

        /**
         * Joins history entries into one stored string. A keyword that itself contains this
         * character would come back split into several entries on read.
         */
        private const val HISTORY_SEPARATOR = "\u001F"
    }

    // ─── 主题 ─────────────────────────────────────────────
    val darkThemeModeFlow: Flow<Int> =
        context.dataStore.data.map { prefs -> prefs[KEY_DARK_THEME_MODE] ?: THEME_MODE_SYSTEM }

    // True only for THEME_MODE_DARK. THEME_MODE_SYSTEM, which is also the default when nothing is
    // stored, maps to false, so this flow does not follow the system setting.
    val darkThemeFlow: Flow<Boolean> =
        darkThemeModeFlow.map { it == THEME_MODE_DARK }

    suspend fun setDarkThemeMode(value: Int) {
        // The write happens inside setDarkThemeModeEdit, which receives the mutable preferences
        // and the value within one edit transaction.
        context.dataStore.edit { setDarkThemeModeEdit(it, value) }
    }

    // Maps true to THEME_MODE_DARK and false to THEME_MODE_LIGHT, so calling this always leaves
    // system mode. Only setDarkThemeMode can bring back THEME_MODE_SYSTEM.
    suspend fun setDarkTheme(value: Boolean) = setDarkThemeMode(
        if (value) THEME_MODE_DARK else THEME_MODE_LIGHT
    )

    // ─── 小说阅读器 ───────────────────────────────────────
    val novelFontSizeFlow: Flow<Float> =
        context.dataStore.data.map { it[KEY_NOVEL_FONT_SIZE] ?: DEFAULT_FONT_SIZE }

    val novelBgIndexFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_NOVEL_BG_INDEX] ?: DEFAULT_BG_INDEX }

    val novelNightFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_NIGHT] ?: false }

    // Unset page mode and page animation both read as 0, and neither setter bounds the int it
    // stores.
    val novelPageModeFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_NOVEL_PAGE_MODE] ?: 0 }

    val novelPageAnimFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_NOVEL_PAGE_ANIM] ?: 0 }

    val novelHideTopBarFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_HIDE_TOPBAR] ?: false }

    val novelHideBottomBarFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_HIDE_BOTTOMBAR] ?: false }

    val novelHideChapterTitleFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_HIDE_CHAPTER_TITLE] ?: false }

    val novelLineHeightFlow: Flow<Float> =
        context.dataStore.data.map { it[KEY_NOVEL_LINE_HEIGHT] ?: DEFAULT_LINE_HEIGHT }

    val novelParagraphSpacingFlow: Flow<Float> =
        context.dataStore.data.map { it[KEY_NOVEL_PARAGRAPH_SPACING] ?: DEFAULT_PARAGRAPH_SPACING }

    val novelSidePaddingFlow: Flow<Float> =
        context.dataStore.data.map { it[KEY_NOVEL_SIDE_PADDING] ?: DEFAULT_SIDE_PADDING }

    val novelAutoPageFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_AUTO_PAGE] ?: false }

    val novelAutoPageIntervalFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_NOVEL_AUTO_PAGE_INTERVAL] ?: DEFAULT_AUTO_PAGE_INTERVAL }

    val novelVolumePageFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_NOVEL_VOLUME_PAGE] ?: false }

    suspend fun setNovelFontSize(value: Float) {
        context.dataStore.edit { it[KEY_NOVEL_FONT_SIZE] = value }
    }

    suspend fun setNovelBgIndex(value: Int) {
        context.dataStore.edit { it[KEY_NOVEL_BG_INDEX] = value }
    }

    suspend fun setNovelNight(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_NIGHT] = value }
    }

    suspend fun setNovelPageMode(value: Int) {
        context.dataStore.edit { it[KEY_NOVEL_PAGE_MODE] = value }
    }

    suspend fun setNovelPageAnim(value: Int) {
        context.dataStore.edit { it[KEY_NOVEL_PAGE_ANIM] = value }
    }

    suspend fun setNovelHideTopBar(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_HIDE_TOPBAR] = value }
    }

    suspend fun setNovelHideBottomBar(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_HIDE_BOTTOMBAR] = value }
    }

    suspend fun setNovelHideChapterTitle(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_HIDE_CHAPTER_TITLE] = value }
    }

    // This setter, like the paragraph-spacing and auto-page-interval ones, passes an object built
    // from value as the edit transform instead of an inline lambda.
    suspend fun setNovelLineHeight(value: Float) {
        context.dataStore.edit(SetNovelLineHeightLambda(value))
    }

    suspend fun setNovelParagraphSpacing(value: Float) {
        context.dataStore.edit(SetNovelParagraphSpacingLambda(value))
    }

    suspend fun setNovelSidePadding(value: Float) {
        // The mutation is done by setNovelSidePaddingPreference with the value and the mutable
        // preferences, inside the same edit transaction.
        context.dataStore.edit { setNovelSidePaddingPreference(value, it) }
    }

    suspend fun setNovelAutoPage(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_AUTO_PAGE] = value }
    }

    suspend fun setNovelAutoPageInterval(value: Int) {
        context.dataStore.edit(SetNovelAutoPageIntervalLambda(value))
    }

    suspend fun setNovelVolumePage(value: Boolean) {
        context.dataStore.edit { it[KEY_NOVEL_VOLUME_PAGE] = value }
    }

    // ─── 漫画 / 视频 ──────────────────────────────────────
    val comicPageModeFlow: Flow<Int> =
        context.dataStore.data.map { it[KEY_COMIC_PAGE_MODE] ?: 0 }

    val videoAutoPlayFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_VIDEO_AUTO_PLAY] ?: false }

    suspend fun setComicPageMode(value: Int) {
        context.dataStore.edit { it[KEY_COMIC_PAGE_MODE] = value }
    }

    suspend fun setVideoAutoPlay(value: Boolean) {
        context.dataStore.edit { it[KEY_VIDEO_AUTO_PLAY] = value }
    }

    // ─── 搜索 ─────────────────────────────────────────────
    val searchConcurrencyFlow: Flow<Int> =
        context.dataStore.data.map { prefs ->
            val stored = prefs[KEY_SEARCH_CONCURRENCY] ?: DEFAULT_SEARCH_CONCURRENCY
            // Clamping here as well means any out-of-range stored int is still read within bounds.
            // For example, a stored 25 reads as 16, while the default 6 passes unchanged.
            stored.coerceIn(1, MAX_SEARCH_CONCURRENCY)
        }

    suspend fun setSearchConcurrency(value: Int) {
        context.dataStore.edit { it[KEY_SEARCH_CONCURRENCY] = value.coerceIn(1, MAX_SEARCH_CONCURRENCY) }
    }

    val fuzzySearchFlow: Flow<Boolean> =
        context.dataStore.data.map { it[KEY_FUZZY_SEARCH] ?: DEFAULT_FUZZY_SEARCH }

    suspend fun setFuzzySearch(value: Boolean) {
        context.dataStore.edit { it[KEY_FUZZY_SEARCH] = value }
    }

    // ─── 按类型分区的搜索历史 ──────────────────────────────
    private fun historyKey(type: SourceType): Preferences.Key<String> = when (type) {
        // The when has no else branch, so each SourceType has its own history key, and a new
        // SourceType case will not compile until it is mapped here.
        SourceType.NOVEL -> KEY_SEARCH_HISTORY_NOVEL
        SourceType.COMIC -> KEY_SEARCH_HISTORY_COMIC
        SourceType.VIDEO -> KEY_SEARCH_HISTORY_VIDEO
    }

    fun searchHistoryFlow(type: SourceType): Flow<List<String>> {
        val key = historyKey(type)
        // A missing key gives an empty list, and empty pieces from split are dropped, so a stored
        // empty string also reads as no history.
        return context.dataStore.data.map { prefs ->
            prefs[key]
                ?.split(HISTORY_SEPARATOR)
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
        }
    }

    suspend fun addSearchHistory(type: SourceType, keyword: String) {
        // Only surrounding whitespace is removed. Blank input returns before any edit, so no
        // transaction runs and the history is untouched.
        val trimmed = keyword.trim()
        if (trimmed.isEmpty()) return
        val key = historyKey(type)
        // Reading, rebuilding and writing all happen inside one edit block, which DataStore runs
        // serially, so two concurrent adds cannot overwrite each other's keyword.
        context.dataStore.edit { prefs ->
            val current = prefs[key]
                ?.split(HISTORY_SEPARATOR)
                ?.filter { it.isNotEmpty() }
                ?: emptyList()
            // Moves the keyword to the front and drops its older copy. For example, history [a, b,
            // c] plus " b " becomes [b, a, c], and with 20 entries a new keyword pushes out the
            // last one.
            val updated = buildList {
                add(trimmed)
                addAll(current.filter { it != trimmed })
            }.take(MAX_SEARCH_HISTORY)
            prefs[key] = updated.joinToString(HISTORY_SEPARATOR)
        }
    }

    suspend fun clearSearchHistory(type: SourceType) {
        val key = historyKey(type)
        // Removing the key, rather than writing an empty string, makes searchHistoryFlow fall back
        // to its empty list.
        context.dataStore.edit { it.remove(key) }
    }

    suspend fun removeSearchHistory(type: SourceType, keyword: String) {
        val key = historyKey(type)
        context.dataStore.edit { prefs ->
            val current = prefs[key]?.split(HISTORY_SEPARATOR) ?: emptyList()
            // Removing the last entry stores an empty string instead of deleting the key.
            // searchHistoryFlow filters that out and reports an empty list.
            prefs[key] = current.filter { it != keyword }.joinToString(HISTORY_SEPARATOR)
        }
    }
}

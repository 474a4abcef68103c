/*
 * Pairs each route pattern with a builder that fills its placeholders. Items go through NavArgs
 * encoding, chapter indexes are plain integers, and the search keyword is URL-encoded as a query
 * parameter. A builder and its pattern must keep the same prefix and segment order, or the built
 * string will not match.
 */
package com.dalmeria.ui.navigation

import com.dalmeria.domain.model.MediaItem
import java.net.URLEncoder

/**
 * 应用路由集合。
 *  - 静态路由为常量；动态路由返回构造后的字符串。
 *  - 复杂对象 ([MediaItem]) 通过 [NavArgs] 的 URL 安全 Base64 编码塞进路由参数。
 */
object Routes {
    const val HOME = "home"
    const val BOOKSHELF = "bookshelf"
    const val SETTINGS = "settings"
    const val CHANGELOG = "changelog"      // 更新日志页
    const val SOURCE_MANAGE = "source_manage"
    const val SOURCE_IMPORT = "source_import"
    const val CACHE_MANAGE = "cache_manage"

    // 漫画、视频搜索无参数
    const val COMIC_SEARCH = "comic_search"
    const val VIDEO_SEARCH = "video_search"

    // 小说搜索页（可带初始关键字）
    const val NOVEL_SEARCH = "novel_search?keyword={keyword}"
    fun novelSearch(initialKeyword: String = ""): String {
        // URLEncoder applies form encoding, so a space becomes '+'. The empty default gives
        // 'novel_search?keyword='.
        val kw = URLEncoder.encode(initialKeyword, "UTF-8")
        return "novel_search?keyword=$kw"
    }

    const val NOVEL_DETAIL = "novel_detail/{item}"
    fun novelDetail(item: MediaItem): String = "novel_detail/${NavArgs.encodeItem(item)}"

    const val NOVEL_READER = "novel_reader/{item}/{chapterIndex}"
    /**
     * Builds the NOVEL_READER route. For example, item encoding E and index 3 give
     * 'novel_reader/E/3'.
     */
    fun dalmeRia(item: MediaItem, chapterIndex: Int): String =
        "novel_reader/${NavArgs.encodeItem(item)}/$chapterIndex"

    const val COMIC_DETAIL = "comic_detail/{item}"
    fun comicDetail(item: MediaItem): String = "comic_detail/${NavArgs.encodeItem(item)}"

    const val COMIC_READER = "comic_reader/{item}/{chapterIndex}"
    fun comicReader(item: MediaItem, chapterIndex: Int): String =
        "comic_reader/${NavArgs.encodeItem(item)}/$chapterIndex"

    const val VIDEO_DETAIL = "video_detail/{item}"
    fun videoDetail(item: MediaItem): String = "video_detail/${NavArgs.encodeItem(item)}"

    const val VIDEO_PLAYER = "video_player/{item}/{chapterIndex}"
    fun videoPlayer(item: MediaItem, chapterIndex: Int): String =
        "video_player/${NavArgs.encodeItem(item)}/$chapterIndex"
}

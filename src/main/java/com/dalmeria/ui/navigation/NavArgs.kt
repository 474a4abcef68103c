/*
 * Serializes media items, chapters and chapter lists to JSON with Gson, then to URL-safe unpadded
 * Base64 so each fits in one route segment, and each decoder reverses both steps. Failures are
 * absorbed: decodeItem gives a blank novel item, decodeChapter gives null, and decodeChapters
 * gives an empty list.
 */
package com.dalmeria.ui.navigation

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceType
import java.util.Base64

/** 跨导航传递复杂对象的简单编码工具。 */
object NavArgs {
    private val gson = Gson()
    /**
     * The URL alphabet avoids '/' and '+', and dropping '=' padding keeps the encoded string free
     * of characters that would split or alter a route.
     */
    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    fun encodeItem(item: MediaItem): String = encode(gson.toJson(item))
    fun decodeItem(encoded: String): MediaItem =
        runCatching { gson.fromJson(decode(encoded), MediaItem::class.java) }.getOrNull()
            ?: MediaItem("", "", type = SourceType.NOVEL)

    fun encodeChapter(chapter: ChapterItem): String = encode(gson.toJson(chapter))
    fun decodeChapter(encoded: String): ChapterItem? =
        runCatching { gson.fromJson(decode(encoded), ChapterItem::class.java) }.getOrNull()

    fun encodeChapters(chapters: List<ChapterItem>): String = encode(gson.toJson(chapters))
    fun decodeChapters(encoded: String): List<ChapterItem> {
        // Built at runtime because the list's element type is erased, and without it Gson would
        // yield maps instead of ChapterItem elements.
        val type = TypeToken.getParameterized(List::class.java, ChapterItem::class.java).type
        return runCatching { gson.fromJson<List<ChapterItem>>(decode(encoded), type) }
            .getOrDefault(emptyList())
    }

    private fun encode(json: String): String = encoder.encodeToString(json.toByteArray(Charsets.UTF_8))

    // 非 Base64 参数时按 URL 编码解析
    private fun decode(encoded: String): String =
        runCatching { String(decoder.decode(encoded), Charsets.UTF_8) }
            .getOrElse { Uri.decode(encoded) }
}

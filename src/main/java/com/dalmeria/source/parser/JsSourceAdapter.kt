/*
 * Turns a JS book source into the SourceAdapter operations. Each operation asks SourceJsEngine to
 * call a script function of the same name in this adapter's own scope, then reshapes the returned
 * value into domain models. unwrapList and toMap accept loosely shaped results: null or undefined
 * becomes empty, and a single value becomes a one-element list. JsMap treats missing, undefined
 * and empty-string fields as absent.
 */
package com.dalmeria.source.parser

import com.dalmeria.core.js.SourceJsEngine
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import org.mozilla.javascript.Context
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

/**
 * JS 书源适配器。
 * - 每个书源实例维护一个独立的 Rhino Scope
 */
class JsSourceAdapter(
    override val info: SourceInfo,
    private val scope: ScriptableObject
) : SourceAdapter {

    /**
     * Cached from info so that every MediaItem built by search carries the source's type.
     */
    private val type: SourceType = info.type

    override suspend fun search(keyword: String, page: Int): List<MediaItem> {
        val result = SourceJsEngine.callFunction(scope, "search", keyword, page)
        val list = unwrapList(result)
        // The script's "id" also becomes detailUrl, which detail and chapterList pass back to the
        // script. A result without an id gets "" for both.
        return list.map { raw ->
            val m = toMap(raw)
            MediaItem(
                id = m.str("id") ?: "",
                title = m.str("title") ?: "",
                cover = m.str("cover"),
                author = m.str("author"),
                desc = m.str("desc"),
                type = type,
                detailUrl = m.str("id") ?: "",
                sourceId = info.id
            )
        }
    }

    override suspend fun detail(item: MediaItem): MediaItem {
        val result = SourceJsEngine.callFunction(scope, "detail", item.detailUrl)
        val m = toMap(result)
        // Only cover, author and desc are refreshed. A field the script omits or returns empty
        // keeps the item's earlier value, so an empty "author" keeps the author from search.
        return item.copy(
            cover = m.str("cover") ?: item.cover,
            author = m.str("author") ?: item.author,
            desc = m.str("desc") ?: item.desc
        )
    }

    override suspend fun chapterList(item: MediaItem): List<ChapterItem> {
        val result = SourceJsEngine.callFunction(scope, "chapterList", item.detailUrl)
        val list = unwrapList(result)
        // The chapter index is the list position, not a value from the script. url falls back to
        // id and then to "", and the same value fills both id and url.
        return list.mapIndexed { index, raw ->
            val m = toMap(raw)
            ChapterItem(
                id = m.str("url") ?: m.str("id") ?: "",
                title = m.str("title") ?: "",
                url = m.str("url") ?: m.str("id") ?: "",
                index = index,
                sourceId = info.id
            )
        }
    }

    override suspend fun content(chapter: ChapterItem): ContentResult {
        val result = SourceJsEngine.callFunction(scope, "content", chapter.url)
        val m = toMap(result)
        // Branch order sets precedence: a result with both "text" and "images" is treated as a
        // novel. Image entries may be objects with "src" or plain strings. Entries of any other
        // shape are dropped. A result matching no branch yields an empty ContentResult.
        return when {
            m.str("text") != null -> ContentResult.novel(m.str("text") ?: "")
            m.has("images") -> ContentResult.comic(
                unwrapList(m.raw("images")).mapNotNull { img ->
                    toMap(img).str("src") ?: (img as? CharSequence)?.toString()
                }
            )
            m.str("url") != null -> ContentResult.video(
                m.str("url") ?: "",
                headers = m.headers()
            )
            else -> ContentResult()
        }
    }

    /**
     * Any Throwable from search, including script errors, reports false. An empty result still
     * counts as a pass.
     */
    override suspend fun test(): Boolean = try {
        search("test", 1)
        true
    } catch (_: Throwable) {
        false
    }

    private fun unwrapList(value: Any?): List<Any?> {
        if (value == null || value is Undefined) return emptyList()
        // A JS array (NativeArray) is a java.util.List; a single non-list value becomes a one-element list.
        return if (value is List<*>) value else listOf(value)
    }

    /**
     * Rhino conversion runs inside an entered Context, which the finally block exits even if the
     * conversion throws. A bare string is wrapped under the key "value". Any other type gives an
     * empty map.
     */
    private fun toMap(obj: Any?): JsMap {
        if (obj == null || obj is Undefined) return JsMap(emptyMap())
        if (obj is NativeObject) {
            Context.enter()
            try {
                val jsMap = (Context.jsToJava(obj, Map::class.java) as? Map<*, *>)
                val map: Map<String, Any?> = jsMap?.entries?.associate { (k, v) ->
                    k.toString() to v
                } ?: emptyMap()
                return JsMap(map)
            } finally {
                Context.exit()
            }
        }
        if (obj is Map<*, *>) {
            val map: Map<String, Any?> = obj.entries.associate { (k, v) -> k.toString() to v }
            return JsMap(map)
        }
        if (obj is String) return JsMap(mapOf("value" to obj))
        return JsMap(emptyMap())
    }

    private class JsMap(private val map: Map<String, Any?>) {
        fun str(key: String): String? {
            val v = map[key] ?: return null
            if (v is Undefined) return null
            // Values are stringified, so numbers come back as text. The literal string "undefined"
            // and the empty string both count as absent.
            return v.toString().takeIf { it != "undefined" && it.isNotEmpty() }
        }
        /**
         * Unlike str, this is true for a key whose value is an empty string.
         */
        fun has(key: String): Boolean = map[key] != null && map[key] !is Undefined
        fun raw(key: String): Any? = map[key]
        fun headers(): Map<String, String> {
            val h = map["headers"] ?: return emptyMap()
            // A headers value that is not a map is ignored, and a null header value becomes "".
            if (h !is Map<*, *>) return emptyMap()
            return h.entries.associate { (k, v) -> k.toString() to (v?.toString() ?: "") }
        }
    }
}

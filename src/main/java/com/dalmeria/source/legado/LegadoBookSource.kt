/*
 * Turns Legado book-source JSON into LegadoBookSource values. parseList and parseListWithRaw
 * accept three input shapes: a bare array, a single source object, or an object wrapping an array
 * under one of five keys. They pass each element's JSON text to parseOne, which reads fields
 * through the private str, int, bool and strMap helpers. Elements that parseOne rejects are
 * dropped, and only an unreadable or unrecognised top level throws IllegalArgumentException.
 * parseListWithRaw also keeps each element's re-serialised JSON text next to its parsed source.
 */
package com.dalmeria.source.legado

import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * 解析 Legado 规则引擎的 JSON 书源格式
 */
data class LegadoBookSource(
    val name: String,
    val url: String,
    val type: Int,
    val group: String = "",
    val comment: String = "",
    val searchUrl: String = "",
    val ruleSearch: Map<String, String> = emptyMap(),
    val ruleBookInfo: Map<String, String> = emptyMap(),
    val ruleToc: Map<String, String> = emptyMap(),
    val ruleContent: Map<String, String> = emptyMap(),
    val ruleExplore: Map<String, String> = emptyMap(),
    val exploreUrl: String = "",
    val header: String = "",
    val enabled: Boolean = true
) {
    /**
     * Reads header as a JSON object of name to value. Blank text gives an empty map, and so does
     * any failure, such as text that is not an object or a nested object value that asString
     * rejects, so no partial map is returned.
     */
    fun parseHeaders(): Map<String, String> {
        if (header.isBlank()) return emptyMap()
        return try {
            JsonParser.parseString(header).asJsonObject.entrySet()
                .associate { it.key to it.value.asString }
        } catch (e: Throwable) { emptyMap() }
    }

    /**
     * Only type codes 2 and 3 carry meaning here; any other value, including the 0 that a missing
     * bookSourceType becomes, is neither comic nor video.
     */
    val isComic get() = type == 2
    val isVideo get() = type == 3

    companion object {
        /**
         * 解析整个 JSON 数组（可能有多种结构）
         */
        fun parseList(raw: String): List<LegadoBookSource> {
            // Any parse error is rethrown as IllegalArgumentException, so callers see one
            // exception type for bad input.
            val json = try {
                JsonParser.parseString(raw.trim())
            } catch (e: Throwable) {
                throw IllegalArgumentException("JSON 解析失败")
            }

            val arr = when {
                json.isJsonArray -> json.asJsonArray
                json.isJsonObject -> {
                    val obj = json.asJsonObject
                    when {
                        // An object carrying bookSourceName is treated as one source and returned
                        // at once; unlike array elements, a parseOne failure here propagates to
                        // the caller.
                        obj.has("bookSourceName") -> return listOf(parseOne(obj.toString()))
                        // Wrapper keys are tried in this order, so for {"data": [...], "list":
                        // [...]} the data array wins. The any check and the first call below must
                        // use the same key list, or first could throw NoSuchElementException.
                        listOf("data", "bookSources", "sources", "list", "result").any { key ->
                            obj.has(key) && obj[key].isJsonArray
                        } -> {
                            val key = listOf("data", "bookSources", "sources", "list", "result")
                                .first { obj.has(it) && obj[it].isJsonArray }
                            obj.getAsJsonArray(key)
                        }
                        else -> throw IllegalArgumentException("无法识别书源列表结构")
                    }
                }
                else -> throw IllegalArgumentException("无法识别书源结构")
            }

            // Each element is turned back into text and parsed again; elements that are not
            // objects or lack bookSourceName become null and are skipped, so [valid, 5, valid]
            // yields two sources.
            return arr.mapNotNull { el ->
                try { parseOne(el.toString()) } catch (e: Throwable) { null }
            }
        }

        /** 返回 (书源, 原始JSON字符串) 对 */
        fun parseListWithRaw(raw: String): List<Pair<LegadoBookSource, String>> {
            val json = try {
                JsonParser.parseString(raw.trim())
            } catch (e: Throwable) {
                throw IllegalArgumentException("JSON 解析失败")
            }
            val arr = when {
                json.isJsonArray -> json.asJsonArray
                json.isJsonObject -> {
                    val obj = json.asJsonObject
                    when {
                        // The single-object shortcut pairs the source with that object's own
                        // serialised text.
                        obj.has("bookSourceName") -> return listOf(parseOne(obj.toString()) to obj.toString())
                        listOf("data", "bookSources", "sources", "list", "result").any { key ->
                            obj.has(key) && obj[key].isJsonArray
                        } -> {
                            val key = listOf("data", "bookSources", "sources", "list", "result")
                                .first { obj.has(it) && obj[it].isJsonArray }
                            obj.getAsJsonArray(key)
                        }
                        else -> throw IllegalArgumentException("无法识别书源列表结构")
                    }
                }
                else -> throw IllegalArgumentException("无法识别书源结构")
            }
            // The raw string is Gson's compact re-serialisation of the element, not a slice of the
            // input text.
            return arr.mapNotNull { el ->
                try { parseOne(el.toString()) to el.toString() } catch (e: Throwable) { null }
            }
        }

        fun parseOne(json: String): LegadoBookSource {
            // asJsonObject throws if the text is not an object, and parseOne leaves that to its
            // callers.
            val obj = JsonParser.parseString(json).asJsonObject
            // Only bookSourceName is required; every other field falls back to an empty string, an
            // empty map, 0 for type or true for enabled.
            return LegadoBookSource(
                name = obj.str("bookSourceName") ?: throw IllegalArgumentException("缺少 bookSourceName"),
                url = obj.str("bookSourceUrl") ?: "",
                type = obj.int("bookSourceType"),
                group = obj.str("bookSourceGroup") ?: "",
                comment = obj.str("bookSourceComment") ?: "",
                searchUrl = obj.str("searchUrl") ?: "",
                ruleSearch = obj.strMap("ruleSearch"),
                ruleBookInfo = obj.strMap("ruleBookInfo"),
                ruleToc = obj.strMap("ruleToc"),
                ruleContent = obj.strMap("ruleContent"),
                ruleExplore = obj.strMap("ruleExplore"),
                exploreUrl = obj.str("exploreUrl") ?: "",
                header = obj.str("header") ?: "",
                enabled = obj.bool("enabled", true)
            )
        }
    }
}

/**
 * 从 JsonObject 中安全提取 String 字段，缺失或为 null 时返回 null
 */
private fun JsonObject.str(key: String): String? =
    if (this.has(key) && !this[key].isJsonNull) this[key].asString else null

/**
 * 从 JsonObject 中安全提取 Int 字段，默认值 0
 */
private fun JsonObject.int(key: String): Int =
    if (this.has(key) && this[key].isJsonPrimitive) this[key].asInt else 0

/**
 * 从 JsonObject 中安全提取 Boolean 字段
 */
private fun JsonObject.bool(key: String, default: Boolean): Boolean =
    if (this.has(key) && this[key].isJsonPrimitive) this[key].asBoolean else default

/**
 * 从 JsonObject 中安全提取 Map<String, String> 字段。
 * 支持 JSON 对象，或内容为 JSON 对象的字符串；非基本类型的值按 JSON 文本保存。
 */
private fun JsonObject.strMap(key: String): Map<String, String> {
    // A missing key and any unsupported shape both give an empty map.
    if (!this.has(key)) return emptyMap()
    val el = this[key]
    return when {
        el.isJsonObject -> el.asJsonObject.entrySet().associate {
            // Primitive values are unwrapped, so "1" and 1 both become "1", while arrays, objects
            // and JSON null are kept as JSON text such as ["a"] or null.
            it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString())
        }
        el.isJsonPrimitive && el.asJsonPrimitive.isString ->
            runCatching {
                // A string holding object text is parsed a second time, and here values go through
                // asString with no JSON-text fallback, so a nested object value makes getOrDefault
                // return an empty map for the whole field.
                JsonParser.parseString(el.asString)
                    .asJsonObject.entrySet().associate { it.key to it.value.asString }
            }.getOrDefault(emptyMap())
        else -> emptyMap()
    }
}

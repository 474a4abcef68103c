/*
 * Converts JSON rule text into a JsonRuleSet. The root must be an object with name and type; other
 * top-level strings get defaults, and the search, detail, chapterList and content objects each go
 * through toRule. The str, obj and arr helpers return null when a key is absent or holds the wrong
 * JSON kind, so callers can apply defaults with elvis. No state is kept between calls.
 */
package com.dalmeria.source.engine

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * JSON 书源规则解析器。
 *
 * 通用字段：name/type/version/author/desc/baseUrl + search/detail/chapterList/content
 */
object JsonRuleParser {

    /**
     * 解析 JSON 字符串为 JsonRuleSet。
     *
     * @param rawContent JSON 原始文本
     * @return JsonRuleSet 或抛出异常
     */
    fun parse(rawContent: String): JsonRuleSet {
        val root = try {
            // asJsonObject rejects an array or primitive root; that failure and any syntax error
            // both surface as IllegalArgumentException.
            JsonParser.parseString(rawContent).asJsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("JSON 解析失败：${e.message}")
        }
        return JsonRuleSet(
            name = str(root, "name") ?: throw IllegalArgumentException("缺少 name 字段"),
            type = str(root, "type") ?: throw IllegalArgumentException("缺少 type 字段"),
            version = str(root, "version") ?: "1.0.0",
            author = str(root, "author") ?: "",
            desc = str(root, "desc") ?: "",
            baseUrl = str(root, "baseUrl") ?: "",
            search = obj(root, "search")?.let { toRule(it) },
            detail = obj(root, "detail")?.let { toRule(it) },
            chapterList = obj(root, "chapterList")?.let { toRule(it) },
            content = obj(root, "content")?.let { toRule(it) },
        )
    }

    private fun toRule(json: JsonObject): Rule? {
        // A stage object without url yields null, the same as omitting the stage entirely.
        val url = str(json, "url") ?: return null
        return Rule(
            url = url,
            method = str(json, "method") ?: "GET",
            list = str(json, "list"),
            fields = obj(json, "fields")?.let { toStringMap(it) } ?: emptyMap(),
            text = str(json, "text"),
            images = str(json, "images"),
            videoUrl = str(json, "videoUrl"),
            headers = obj(json, "headers")?.let { toStringMap(it) } ?: emptyMap(),
            remove = arr(json, "remove")?.map { it.asString } ?: emptyList(),
        )
    }

    /**
     * An explicit JSON null counts as absent, so defaults like "GET" or "1.0.0" still apply.
     */
    private fun str(obj: JsonObject, key: String): String? =
        if (obj.has(key) && !obj[key].isJsonNull) obj[key].asString else null

    /**
     * A value of the wrong kind, such as a string under "search", is treated as missing rather
     * than rejected.
     */
    private fun obj(obj: JsonObject, key: String): JsonObject? =
        if (obj.has(key) && obj[key].isJsonObject) obj[key].asJsonObject else null

    private fun arr(obj: JsonObject, key: String): List<JsonElement>? =
        if (obj.has(key) && obj[key].isJsonArray) obj[key].asJsonArray.toList() else null

    private fun toStringMap(obj: JsonObject): Map<String, String> {
        val map = mutableMapOf<String, String>()
        for ((k, v) in obj.entrySet()) {
            // Nested objects, arrays and nulls are skipped, and other primitives become strings,
            // for example {"a":1,"b":true} becomes a="1", b="true".
            if (v.isJsonPrimitive) map[k] = v.asString
        }
        return map
    }
}

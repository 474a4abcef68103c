package com.dalmeria.source.legado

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
    fun parseHeaders(): Map<String, String> {
        if (header.isBlank()) return emptyMap()
        return try {
            // Header must be a JSON object of scalar values; any malformed or nested value
            // discards all headers.
            JsonParser.parseString(header).asJsonObject.entrySet()
                .associate { it.key to it.value.asString }
        } catch (e: Throwable) { emptyMap() }
    }

    val isComic get() = type == 2
    val isVideo get() = type == 3

    companion object {
        /**
         * 解析整个 JSON 数组（可能有多种结构）
         */
        fun parseList(raw: String): List<LegadoBookSource> {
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
                        // A bare object with bookSourceName is read as one source, and a parse
                        // failure here propagates instead of being skipped.
                        obj.has("bookSourceName") -> return listOf(parseOne(obj.toString()))
                        listOf("data", "bookSources", "sources", "list", "result").any { key ->
                            obj.has(key) && obj[key].isJsonArray
                        } -> {
                            // Keys are tried in this order and the first one holding an array
                            // wins; later keys are ignored even if they also hold arrays.
                            val key = listOf("data", "bookSources", "sources", "list", "result")
                                .first { obj.has(it) && obj[it].isJsonArray }
                            obj.getAsJsonArray(key)
                        }
                        else -> throw IllegalArgumentException("无法识别书源列表结构")
                    }
                }
                else -> throw IllegalArgumentException("无法识别书源结构")
            }

            // Elements that fail to parse are dropped silently, so an array where every entry is
            // malformed yields an empty list instead of an error.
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
            // The raw string is Gson's re-serialization of the element, so its whitespace and
            // formatting can differ from the input text.
            return arr.mapNotNull { el ->
                try { parseOne(el.toString()) to el.toString() } catch (e: Throwable) { null }
            }
        }

        fun parseOne(json: String): LegadoBookSource {
            val obj = JsonParser.parseString(json).asJsonObject
            // A missing key and a JSON null both give null, so a null bookSourceName is rejected
            // like an absent one.
            fun str(key: String) = obj[key]?.let { if (it.isJsonNull) null else it.asString }
            // A missing or null type becomes 0, which is neither comic nor video; a non-numeric
            // value throws.
            fun int(key: String) = obj[key]?.let { if (it.isJsonNull) 0 else it.asInt } ?: 0
            fun bool(key: String, default: Boolean = true) = obj[key]?.let { if (it.isJsonNull) default else it.asBoolean } ?: default
            fun strMap(key: String): Map<String, String> {
                val el = obj[key] ?: return emptyMap()
                if (el.isJsonNull || !el.isJsonObject) return emptyMap()
                // A rule value that is an object or array makes asString throw, which fails the
                // whole source.
                return el.asJsonObject.entrySet().associate { it.key to it.value.asString }
            }

            return LegadoBookSource(
                name = str("bookSourceName") ?: throw IllegalArgumentException("缺少 bookSourceName"),
                url = str("bookSourceUrl") ?: "",
                type = int("bookSourceType"),
                group = str("bookSourceGroup") ?: "",
                comment = str("bookSourceComment") ?: "",
                searchUrl = str("searchUrl") ?: "",
                ruleSearch = strMap("ruleSearch"),
                ruleBookInfo = strMap("ruleBookInfo"),
                ruleToc = strMap("ruleToc"),
                ruleContent = strMap("ruleContent"),
                ruleExplore = strMap("ruleExplore"),
                exploreUrl = str("exploreUrl") ?: "",
                header = str("header") ?: "",
                enabled = bool("enabled", true)
            )
        }
    }
}

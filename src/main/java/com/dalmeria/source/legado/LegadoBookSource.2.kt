package com.dalmeria.source.legado

import com.google.gson.JsonObject

/**
 * 从 JsonObject 中安全提取 String 字段，缺失或为 null 时返回 null
 */
private fun JsonObject.str(key: String): String? =
    if (this.has(key) && !this[key].isJsonNull) this[key].asString else null

/**
 * 从 JsonObject 中安全提取 Int 字段，默认值 0
 */
private fun JsonObject.int_(key: String): Int =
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
    // A missing key yields an empty map, the same as an unsupported value type.
    if (!this.has(key)) return emptyMap()
    val el = this[key]
    return when {
        el.isJsonObject -> el.asJsonObject.entrySet().associate {
            // Primitive values keep their string form; nested objects, arrays and JSON null are
            // kept as their JSON text (null becomes "null").
            it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString())
        }
        el.isJsonPrimitive && el.asJsonPrimitive.isString ->
            runCatching {
                // Any failure here gives an empty map, including a string that isn't a JSON object
                // or an entry whose value is not a primitive.
                com.google.gson.JsonParser.parseString(el.asString)
                    .asJsonObject.entrySet().associate { it.key to it.value.asString }
            }.getOrDefault(emptyMap())
        else -> emptyMap()
    }
}

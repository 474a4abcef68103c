/*
 * Loads a JS source by running its script in a fresh scope with the bridge API injected, then
 * calling its getMeta() function and turning the returned map into a SourceInfo. The steps must
 * run in this order: the bridge is injected before the script runs, and getMeta() can only be
 * called after evaluation has defined it. A non-map result, a missing name or an unknown type
 * throws IllegalArgumentException, while the other fields fall back to defaults.
 */
package com.dalmeria.source.loader

import com.dalmeria.core.js.SourceJsBridge
import com.dalmeria.core.js.SourceJsEngine
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import java.util.UUID

/**
 * JS 书源加载器。
 *
 * 执行 JS 源码字符串，从 getMeta() 函数提取书源元信息并返回 SourceInfo。
 *
 * 使用示例：
 * ```kotlin
 * val loader = JsSourceLoader()
 * val info = loader.load(jsContent)
 * ```
 *
 * @throws IllegalArgumentException 当 getMeta() 返回无效元信息时
 */
class JsSourceLoader : SourceLoader {

    override val format: SourceFormat = SourceFormat.JS

    /**
     * The id is the file name without its last extension, e.g. "abc.js" becomes "abc"; for a null
     * name or one like ".js" it is "js_" plus 8 random UUID characters, so it changes on every
     * load.
     */
    override fun load(rawContent: String, fileName: String?): SourceInfo {
        // 创建 JS 作用域并注入桥接 API
        val scope = SourceJsEngine.createScope()
        SourceJsBridge.inject(scope)

        // 执行 JS 脚本
        SourceJsEngine.evaluate(scope, rawContent)

        // 调用 getMeta() 获取书源元信息
        val metaResult = SourceJsEngine.callFunction(scope, "getMeta")

        @Suppress("UNCHECKED_CAST")
        val meta = metaResult as? Map<String, Any?>
            ?: throw IllegalArgumentException("getMeta() 返回格式错误")

        val name = meta["name"]?.toString()
            ?: throw IllegalArgumentException("缺少 name")

        val typeStr = meta["type"]?.toString()
        // A missing type key gives a null typeStr, which fails here too and shows "null" in the
        // message.
        val type = SourceType.fromString(typeStr)
            ?: throw IllegalArgumentException("无效的内容类型：$typeStr")

        // id：优先从文件名提取，否则使用 UUID
        val id = fileName?.substringBeforeLast(".")
            ?.takeIf { it.isNotBlank() }
            ?: "js_${UUID.randomUUID().toString().take(8)}"

        // Missing or null keys fall back to "1.0.0" or an empty string, and any non-string value
        // is stringified, e.g. the number 2 becomes "2".
        val version = meta["version"]?.toString() ?: "1.0.0"
        val author = meta["author"]?.toString() ?: ""
        val desc = meta["desc"]?.toString() ?: ""
        val baseUrl = meta["baseUrl"]?.toString() ?: ""

        return SourceInfo(
            id = id,
            name = name,
            type = type,
            version = version,
            author = author,
            desc = desc,
            baseUrl = baseUrl,
            format = format,
        )
    }
}

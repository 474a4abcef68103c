/*
 * Parses a JSON rule source with JsonRuleParser and copies its name, version, author, desc and
 * baseUrl into a SourceInfo tagged with the JSON format.
 */
package com.dalmeria.source.loader

import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.engine.JsonRuleParser
import java.util.UUID

/**
 * JSON 书源加载器。
 *
 * 解析 JSON 规则书源并返回其 SourceInfo 元信息。
 *
 * @throws IllegalArgumentException 当内容类型无效时
 */
class JsonSourceLoader : SourceLoader {

    override val format: SourceFormat = SourceFormat.JSON

    override fun load(rawContent: String, fileName: String?): SourceInfo {
        val ruleSet = JsonRuleParser.parse(rawContent)
        // ruleSet.type must match a known SourceType, otherwise loading fails with the bad value
        // in the message.
        val type = SourceType.fromString(ruleSet.type)
            ?: throw IllegalArgumentException("无效的内容类型：${ruleSet.type}")

        // id：优先从文件名提取，否则使用 UUID
        val id = fileName?.substringBeforeLast(".")
            ?.takeIf { it.isNotBlank() }
            ?: "json_${UUID.randomUUID().toString().take(8)}"

        // The id drops only the last extension, so "site.v2.json" gives "site.v2"; for a null or
        // blank result it is "json_" plus 8 random UUID characters.
        return SourceInfo(
            id = id,
            name = ruleSet.name,
            type = type,
            version = ruleSet.version,
            author = ruleSet.author,
            desc = ruleSet.desc,
            baseUrl = ruleSet.baseUrl,
            format = format,
        )
    }
}

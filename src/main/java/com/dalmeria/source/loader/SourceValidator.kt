/*
 * Checks raw source text before import and returns a Result holding a verdict, a user-facing
 * message, the detected format and flags. validate trims the text and picks a format, first from
 * the file-name suffix and then from the content's shape. Text whose first line is a web address
 * is reported as a LEGADO list to download; other text goes to the JSON/legado field checks or the
 * JS function check. The object keeps no state between calls.
 */
package com.dalmeria.source.loader

import com.google.gson.JsonParser
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceType
import java.util.Locale

/**
 * 导入前自动校验：
 * - 空内容
 * - 源格式识别
 * - JSON 必填字段（name / type / search / bookSourceName）
 * - JS 必填函数
 */
object SourceValidator {

    /**
     * Failed results leave format null; isUrlContent asks the caller to fetch the content online,
     * and isLegadoList marks a top-level JSON array.
     */
    data class Result(
        val valid: Boolean,
        val message: String,
        val format: SourceFormat? = null,
        val isUrlContent: Boolean = false,
        val isLegadoList: Boolean = false
    )

    fun validate(rawContent: String, fileName: String? = null): Result {
        val content = rawContent.trim()
        if (content.isEmpty()) return Result(false, "源内容为空")

        // 识别为 JSON 但内容是网址时，标记为 URL 类型
        val format = detectFormat(content, fileName)
        // URL text arrives as LEGADO (bare text or a .txt file) or as JSON (a .json file name).
        if ((format == SourceFormat.JSON || format == SourceFormat.LEGADO) && isUrlText(content)) {
            return Result(true, "检测到书源网址，将联网下载", SourceFormat.LEGADO, isUrlContent = true)
        }

        /**
         * Null only when no suffix matched and the content fits no pattern.
         */
        if (format == null) {
            return Result(false, "无法识别源格式（支持 JSON / JS / 阅读书源）")
        }

        return when (format) {
            SourceFormat.JSON -> validateJsonOrLegado(content)
            SourceFormat.JS -> validateJs(content)
            SourceFormat.LEGADO -> validateJsonOrLegado(content)
        }
    }

    private fun detectFormat(content: String, fileName: String?): SourceFormat? {
        // 文件名为 .json 的 legado 格式特殊处理
        if (fileName != null) {
            val lower = fileName.lowercase(Locale.ROOT)
            if (lower.endsWith(".txt")) return SourceFormat.LEGADO
            // A .txt suffix wins over the content, while .json still inspects it; other suffixes
            // fall through to the content checks.
            if (lower.endsWith(".json")) return if (looksLikeLegado(content)) SourceFormat.LEGADO else SourceFormat.JSON
            if (lower.endsWith(".js")) return SourceFormat.JS
        }
        return when {
            looksLikeLegado(content) -> SourceFormat.LEGADO
            content.startsWith("{") || content.startsWith("[") -> SourceFormat.JSON
            // A plain substring test, so any text containing "function" counts as JS.
            content.contains("function") || content.contains("getMeta") -> SourceFormat.JS
            isUrlText(content) -> SourceFormat.LEGADO
            else -> null
        }
    }

    private fun looksLikeLegado(content: String): Boolean {
        // The cheap key check runs first, so parsing happens only when the key text is present.
        return content.contains("bookSourceName") && runCatching {
            JsonParser.parseString(content.trim())
        }.isSuccess
    }

    /** 内容是单行 URL（用于 legado 在线书源列表文件） */
    private fun isUrlText(content: String): Boolean {
        // Only the first non-blank line is checked; later lines are ignored.
        val firstLine = content.lines().firstOrNull { it.isNotBlank() }?.trim() ?: return false
        return firstLine.startsWith("http://") || firstLine.startsWith("https://")
    }

    private fun validateJsonOrLegado(content: String): Result {
        return try {
            val parsed = JsonParser.parseString(content)
            // legado 导入文件可能是数组
            if (parsed.isJsonArray) {
                // Elements are not inspected, so an empty array also passes.
                return Result(true, "校验通过（legado 书源列表）", SourceFormat.LEGADO, isLegadoList = true)
            }
            // A primitive top-level value makes asJsonObject throw, and the catch below reports
            // it.
            val obj = parsed.asJsonObject
            // legado 单个书源对象
            if (obj.has("bookSourceName")) {
                val name = obj.get("bookSourceName")?.asString
                if (name.isNullOrBlank()) return Result(false, "缺少书源名称（bookSourceName）")
                return Result(true, "校验通过", SourceFormat.LEGADO)
            }
            // dalmeria 自身 JSON 规则
            val name = obj.get("name")?.asString
            if (name.isNullOrBlank()) return Result(false, "缺少源名称（name）")
            val type = obj.get("type")?.asString
            if (SourceType.fromString(type) == null) {
                return Result(false, "内容类型（type）无效，应为 novel/comic/video")
            }
            // Only the key's presence is checked, not its rule content.
            if (!obj.has("search")) return Result(false, "缺少搜索规则（search）")
            Result(true, "校验通过", SourceFormat.JSON)
        } catch (e: Exception) {
            Result(false, "JSON 解析失败：${e.message}")
        }
    }

    private fun validateJs(content: String): Result {
        val requiredFns = listOf("getMeta", "search", "chapterList", "content")
        // Substring matching: "searchBook" satisfies "search", and names inside comments count
        // too.
        val missing = requiredFns.filter { !content.contains(it) }
        return if (missing.isEmpty()) {
            Result(true, "校验通过", SourceFormat.JS)
        } else {
            Result(false, "JS 源缺少必需函数：${missing.joinToString(", ")}")
        }
    }
}

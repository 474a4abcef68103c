package com.dalmeria.source.legado

import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import java.util.UUID

/**
 * Legado 书源加载器。
 *
 * 将已解析的 LegadoBookSource 转换为 SourceInfo，
 * 使其在书源管理页面中作为一个正常书源显示。
 *
 * 类型映射：
 *   type == 2 → COMIC（漫画）
 *   type == 3 → VIDEO（视频）
 *   其他 → NOVEL（默认）
 *
 * 功能说明：
 *   - load()：解析 JSON 并转换为 SourceInfo
 *   - loadList()：批量导入多个书源
 */
class LegadoSourceLoader {

    /**
     * 从 JSON 字符串加载单个 Legado 书源。
     * @return SourceInfo
     */
    fun load(rawContent: String, fileName: String? = null): SourceInfo {
        // Only load() passes a file name; loadList() always passes null, so every listed source
        // gets a generated id.
        val src = LegadoBookSource.parseOne(rawContent)
        return src.toSourceInfo(fileName)
    }

    /**
     * 从 JSON 字符串加载多个 Legado 书源。
     */
    fun loadList(rawContent: String): List<SourceInfo> =
        LegadoBookSource.parseList(rawContent).map { it.toSourceInfo(null) }

    // ── 内部转换 ──

    private fun LegadoBookSource.toSourceInfo(fileName: String?): SourceInfo {
        // Type 0 and any other unlisted value map to NOVEL.
        val sourceType = when (type) {
            2    -> SourceType.COMIC
            3    -> SourceType.VIDEO
            else -> SourceType.NOVEL
        }
        // id：优先从文件名提取，否则由书源名哈希加随机后缀生成
        val id = fileName?.substringBeforeLast(".")
            ?.takeIf { it.isNotBlank() }
            ?: "legado_${name.hashCode().toString().replace("-", "_")}_${UUID.randomUUID().toString().take(6)}"
        // Without a usable file name the id changes on every load because of the random suffix. A
        // hash of -42 gives "legado__42_" followed by six random characters. "legado" marks the
        // format, not the source's own version.
        return SourceInfo(
            id = id,
            name = name,
            type = sourceType,
            version = "legado",
            author = group,
            desc = comment,
            baseUrl = url,
            format = SourceFormat.LEGADO,
        )
    }
}

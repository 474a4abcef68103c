/*
 * Turns pasted or downloaded source text into registered sources kept in three in-memory maps that
 * share the source id as key. importSource validates the text first. Text that is a URL is
 * downloaded and fed back through importSource. Legado text is split into several sources, each
 * with its own adapter. JSON and JS text goes through the loader and then the parser for that
 * format. Registering an id that already exists overwrites the earlier entries for that id.
 */
package com.dalmeria.source.manager

import com.dalmeria.core.network.HttpClient
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.category.SourceCategory
import com.dalmeria.source.legado.LegadoBookSource
import com.dalmeria.source.legado.LegadoSourceAdapter
import com.dalmeria.source.legado.LegadoSourceLoader
import com.dalmeria.source.loader.JsSourceLoader
import com.dalmeria.source.loader.JsonSourceLoader
import com.dalmeria.source.loader.SourceLoader
import com.dalmeria.source.loader.SourceValidator
import com.dalmeria.source.parser.JsSourceParser
import com.dalmeria.source.parser.JsonSourceParser
import com.dalmeria.source.parser.SourceParser

class SourceManager {
    /**
     * registerSource fills all three maps by the same id, and unregisterSource and clear empty all
     * three together; rawContentCache gains an entry only when raw text is supplied.
     */
    private val sourceMap = mutableMapOf<String, SourceInfo>()
    private val adapterCache = mutableMapOf<String, SourceAdapter>()
    private val rawContentCache = mutableMapOf<String, String>()

    private val loaders: Map<SourceFormat, SourceLoader> = mapOf(
        SourceFormat.JSON to JsonSourceLoader(),
        SourceFormat.JS to JsSourceLoader()
    )

    private val parsers: Map<SourceFormat, SourceParser> = mapOf(
        SourceFormat.JSON to JsonSourceParser(),
        SourceFormat.JS to JsSourceParser()
    )

    private val legadoLoader = LegadoSourceLoader()

    /**
     * Returns every source created from the text and throws IllegalArgumentException when
     * validation fails or the format is missing or unsupported.
     */
    fun importSource(rawContent: String, fileName: String? = null): List<ImportedSource> {
        val validation = SourceValidator.validate(rawContent, fileName)
        if (!validation.valid) {
            throw IllegalArgumentException(validation.message)
        }

        // 书源网址（文本或 .txt 文件内容）：联网下载，再按下载的内容导入，首个源以网址命名
        if (validation.isUrlContent) {
            // Only the first non-blank line is used as the URL, and later lines are ignored. The
            // downloaded body is validated again by the recursive call, so a body that is itself a
            // URL is fetched in turn.
            val url = rawContent.lines().first { it.isNotBlank() }.trim()
            return importSource(HttpClient.get(url), fileNameFromUrl(url))
        }

        val format = validation.format ?: throw IllegalArgumentException("无法识别源格式")

        if (format == SourceFormat.LEGADO) {
            return importLegado(rawContent, fileName)
        }

        // Only JSON and JS have a loader and parser; any other format that reaches here throws.
        val loader = loaders[format] ?: throw IllegalArgumentException("不支持的源格式：$format")
        val info = loader.load(rawContent, fileName)
        val parser = parsers[format] ?: throw IllegalArgumentException("不支持的源格式：$format")
        val adapter = parser.createAdapter(info, rawContent)

        registerSource(info, adapter, rawContent)
        return listOf(ImportedSource(info, rawContent))
    }

    private fun importLegado(rawContent: String, fileName: String?): List<ImportedSource> {
        val parsedSources = LegadoBookSource.parseListWithRaw(rawContent)
        if (parsedSources.isEmpty()) {
            throw IllegalArgumentException("未解析到有效书源")
        }

        val results = mutableListOf<ImportedSource>()
        // Each source is registered with its own JSON text rather than the whole list, so the raw
        // cache keeps per-source content.
        parsedSources.forEachIndexed { index, (src, singleJson) ->
            val info = src.toSourceInfo(fileName, index)
            val adapter = LegadoSourceAdapter(info, src)
            registerSource(info, adapter, singleJson)
            results += ImportedSource(info, singleJson)
        }
        return results
    }

    private fun LegadoBookSource.toSourceInfo(fileName: String?, index: Int): SourceInfo {
        // Only codes 2 and 3 map directly; every other code falls back to keyword guessing.
        val type = when (type) {
            2 -> SourceType.COMIC
            3 -> SourceType.VIDEO
            else -> inferTypeFromHints()
        }
        // With fileName "list.json", the first source gets id "list" and later ones get
        // "legado_<hash>_<index>". A negative hash such as -123 becomes "legado__123_1".
        // Re-importing a source with the same name at the same position reuses its id and replaces
        // the earlier registration.
        val baseName = fileName?.substringBeforeLast(".")?.takeIf { it.isNotBlank() }
        val id = if (index == 0 && baseName != null) {
            baseName
        } else {
            "legado_${name.hashCode().toString().replace("-", "_")}_$index"
        }
        val info = SourceInfo(
            id = id,
            name = name,
            type = type,
            version = "legado",
            author = group,
            desc = comment,
            baseUrl = url,
            format = SourceFormat.LEGADO
        )
        // The category is classified from the info built without one, then copied in.
        return info.copy(category = SourceCategory.classify(info))
    }

    // Guesses the type from keyword hits in group, name and comment; comic wins ties.
    private fun LegadoBookSource.inferTypeFromHints(): SourceType {
        val text = listOf(group, name, comment)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .lowercase()
        val comicHints = listOf(
            "漫画", "动漫", "动画", "二次元", "番剧",
            "manga", "manhua", "comic", "anime", "bili"
        )
        val videoHints = listOf(
            "视频", "影视", "电影", "电视剧", "综艺", "片库",
            "video", "movie", "tv", "film", "直播"
        )
        // Each score counts distinct hint words found as substrings, not the number of
        // occurrences. "bili 影视" scores 1 to 1, and the tie goes to COMIC.
        val comicScore = comicHints.count { text.contains(it) }
        val videoScore = videoHints.count { text.contains(it) }
        return when {
            comicScore > 0 && comicScore >= videoScore -> SourceType.COMIC
            videoScore > 0 && videoScore > comicScore -> SourceType.VIDEO
            else -> SourceType.NOVEL
        }
    }

    /**
     * A null rawContent leaves any raw text already cached under this id in place.
     */
    fun registerSource(info: SourceInfo, adapter: SourceAdapter, rawContent: String? = null) {
        sourceMap[info.id] = info
        adapterCache[info.id] = adapter
        rawContent?.let { rawContentCache[info.id] = it }
    }

    fun unregisterSource(sourceId: String) {
        sourceMap.remove(sourceId)
        adapterCache.remove(sourceId)
        rawContentCache.remove(sourceId)
    }

    /**
     * Unknown ids are ignored. Only the stored info changes, so the cached adapter keeps whatever
     * info it was built with.
     */
    fun setSourceEnabled(sourceId: String, enabled: Boolean) {
        val current = sourceMap[sourceId] ?: return
        sourceMap[sourceId] = current.copy(enabled = enabled)
    }

    /**
     * Returns a snapshot in insertion order. Re-registering an id keeps its original position.
     */
    fun getAllSources(): List<SourceInfo> = sourceMap.values.toList()

    fun getEnabledSourcesByType(type: SourceType): List<SourceInfo> {
        return sourceMap.values.filter { it.type == type && it.enabled }
    }

    fun getSourcesByType(type: SourceType): List<SourceInfo> {
        return sourceMap.values.filter { it.type == type }
    }

    fun getAdapter(sourceId: String): SourceAdapter? = adapterCache[sourceId]

    fun clear() {
        sourceMap.clear()
        adapterCache.clear()
        rawContentCache.clear()
    }

    /**
     * importSource passes this name as fileName for downloaded content, so the first Legado source
     * from ".../list.json" gets the id "list".
     */
    companion object {
        /** 网址的最后一段作导入文件名（无路径时取主机名），如 ".../list.json?v=2" → "list.json"。 */
        fun fileNameFromUrl(url: String): String =
            url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')
    }
}

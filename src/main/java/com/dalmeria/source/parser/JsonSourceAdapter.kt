/*
 * Runs a source's JSON rule set against fetched pages to find media items and then their details,
 * chapters and content. Each step renders its rule URL through PlaceholderEngine, fetches it with
 * HttpClient, extracts fields with HtmlSelectorEngine and resolves links against the rule set's
 * baseUrl. Search yields MediaItems whose detailUrl feeds detail and chapterList, and each
 * ChapterItem's url feeds content. A step whose rule is absent makes no request and returns an
 * empty or unchanged result.
 */
package com.dalmeria.source.parser

import com.dalmeria.core.network.HttpClient
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import com.dalmeria.source.engine.HtmlSelectorEngine
import com.dalmeria.source.engine.JsonRuleSet
import com.dalmeria.source.engine.PlaceholderEngine

/**
 * JSON 书源适配器：执行 search → detail → chapters → content 四步规则流程
 */
class JsonSourceAdapter(
    override val info: SourceInfo,
    private val ruleSet: JsonRuleSet
) : SourceAdapter {

    private val type: SourceType = info.type

    override suspend fun search(keyword: String, page: Int): List<MediaItem> {
        // A missing list selector is passed on as an empty string.
        val searchRule = ruleSet.search ?: return emptyList()
        val url = PlaceholderEngine.render(searchRule.url, mapOf(
            "keyword" to keyword,
            "page" to page.toString()
        ))
        val html = HttpClient.get(url)
        val items = HtmlSelectorEngine.extractList(html, searchRule.list ?: "", searchRule.fields)
        // The id falls back to the url field and then to an empty string, while detailUrl is built
        // from the id field alone: resolved against baseUrl when possible, else the raw id, else
        // empty.
        return items.map { fields ->
            MediaItem(
                id = fields["id"] ?: fields["url"] ?: "",
                title = fields["title"] ?: "",
                cover = absoluteUrl(ruleSet.baseUrl, fields["cover"]),
                author = fields["author"],
                desc = fields["desc"],
                type = type,
                detailUrl = absoluteUrl(ruleSet.baseUrl, fields["id"]) ?: fields["id"] ?: "",
                sourceId = info.id
            )
        }
    }

    override suspend fun detail(item: MediaItem): MediaItem {
        val detailRule = ruleSet.detail ?: return item
        val url = PlaceholderEngine.render(detailRule.url, mapOf(
            "itemUrl" to (absoluteUrl(ruleSet.baseUrl, item.detailUrl) ?: item.detailUrl)
        ))
        val html = HttpClient.get(url)
        // 用详情字段覆盖列表字段
        return detailRule.fields.let { fields ->
            var cover = item.cover
            var author = item.author
            var desc = item.desc
            // A field whose extraction yields null keeps the value from the list; keys other than
            // cover, author and desc change nothing.
            for ((key, expr) in fields) {
                val value = HtmlSelectorEngine.extract(html, expr)
                when (key) {
                    "cover" -> cover = absoluteUrl(ruleSet.baseUrl, value) ?: cover
                    "author" -> author = value ?: author
                    "desc" -> desc = value ?: desc
                    "title" -> Unit // 详情页的标题暂不覆盖
                }
            }
            item.copy(cover = cover, author = author, desc = desc)
        }
    }

    override suspend fun chapterList(item: MediaItem): List<ChapterItem> {
        val chapterRule = ruleSet.chapterList ?: return emptyList()
        val url = PlaceholderEngine.render(chapterRule.url, mapOf(
            "detailUrl" to (absoluteUrl(ruleSet.baseUrl, item.detailUrl) ?: item.detailUrl)
        ))
        val html = HttpClient.get(url)
        val items = HtmlSelectorEngine.extractList(html, chapterRule.list ?: "", chapterRule.fields)
        // index is the zero-based position in extraction order; id and url prefer the resolved id
        // (or url when id is absent), and id falls back to the raw id field.
        return items.mapIndexed { index, fields ->
            val chapterUrl = absoluteUrl(ruleSet.baseUrl, fields["id"] ?: fields["url"])
            ChapterItem(
                id = chapterUrl
                    ?: fields["id"] ?: "",
                title = fields["title"] ?: "",
                url = chapterUrl ?: "",
                index = index,
                sourceId = info.id
            )
        }
    }

    override suspend fun content(chapter: ChapterItem): ContentResult {
        val contentRule = ruleSet.content ?: return ContentResult()
        val url = PlaceholderEngine.render(contentRule.url, mapOf(
            "chapterUrl" to chapter.url
        ))
        val html = HttpClient.get(url)
        // Branch order decides precedence: a rule defining both text and images yields a novel,
        // and videoUrl is used only when neither is set.
        return when {
            // 小说：提取文本
            contentRule.text != null -> {
                var text = HtmlSelectorEngine.extract(html, contentRule.text) ?: ""
                // Elements named by the rule's remove value are stripped from the extracted text
                // before it is wrapped.
                text = HtmlSelectorEngine.removeElements(text, contentRule.remove)
                ContentResult.novel(text)
            }
            // 漫画：提取图片列表
            contentRule.images != null -> {
                ContentResult.comic(extractImageList(html, contentRule.images))
            }
            // 视频：提取视频直链
            contentRule.videoUrl != null -> {
                val rawVideoUrl = HtmlSelectorEngine.extract(html, contentRule.videoUrl)
                // The resolved URL is preferred, then the raw value, then empty; the rule's
                // headers travel with it.
                val videoUrl = absoluteUrl(ruleSet.baseUrl, rawVideoUrl) ?: rawVideoUrl ?: ""
                ContentResult.video(videoUrl, contentRule.headers)
            }
            else -> ContentResult()
        }
    }

    /** 提取图片列表（支持 data-src 懒加载） */
    private fun extractImageList(html: String, imagesExpr: String): List<String> {
        val doc = HtmlSelectorEngine.parse(html)
        val (selector, attr) = HtmlSelectorEngine.parseExpression(imagesExpr)
        // An empty selector in the expression means every img element.
        val elements = if (selector.isEmpty()) doc.select("img") else doc.select(selector)

        return elements.mapNotNull { element ->
            val rawUrl = when (attr.lowercase()) {
                "src" -> element.attr("src")
                "data-src", "data-original" -> element.attr(attr).ifEmpty {
                    element.attr("src")
                }
                else -> element.attr(attr)
            }
            // Entries for which absoluteUrl returns null are dropped by mapNotNull.
            absoluteUrl(ruleSet.baseUrl, rawUrl)
        }
    }

    /** 测试源是否可用（尝试搜索一个常见关键词） */
    override suspend fun test(): Boolean {
        // Returns true whenever the search completes, even with no results; any thrown error
        // yields false.
        return try {
            search("test", page = 1)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun absoluteUrl(baseUrl: String, url: String?): String? =
        HtmlSelectorEngine.toAbsoluteUrl(baseUrl, url)
}

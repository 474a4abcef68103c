package com.dalmeria.source.engine

import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import java.net.URL

/**
 * HTML 选择器引擎 — 基于 Jsoup，按 "selector@attr" 表达式从 HTML 中提取数据。
 *
 * 提供单值提取、列表提取、元素移除与相对 URL 补全。
 */
object HtmlSelectorEngine {

    /** 选择器表达式，如 "tag.a@text" 或 "class.poster@data-src" */
    data class Expression(
        val selector: String,      // CSS 选择器
        val attr: String           // 提取目标：text/html/ownHtml/属性名
    )

    /**
     * 解析选择器表达式 "selector@value"，缺省提取目标为 text。
     *
     * 支持格式：
     *  - "tag.a@text" → selector="tag.a", attr="text"
     *  - ".name@text" → selector=".name", attr="text"
     *  - "img.cover@src" → selector="img.cover", attr="src"
     *  - "@text" → selector="", attr="text"（从当前上下文提取）
     */
    fun parseExpression(expr: String): Expression {
        /**
         * Only the first "@" splits, so "a@b@c" gives selector "a" and attr "b@c". A trailing "@"
         * with nothing after it still means text.
         */
        val parts = expr.split("@", limit = 2)
        val selector = parts[0].trim()
        val attr = if (parts.size > 1) parts[1].trim().ifEmpty { "text" } else "text"
        return Expression(selector, attr)
    }

    /**
     * 从 HTML 中按 CSS 选择器提取单个值。
     *
     * @param html 原始 HTML
     * @param expr 选择器表达式
     * @return 提取的文本，找不到返回 null
     */
    fun extract(html: String, expr: String): String? {
        val (selector, attr) = parseExpression(expr)
        val doc = Jsoup.parse(html)
        // The first match in document order is used; an empty selector means the whole document.
        // When nothing matches, the result is null, not an empty string.
        val el = if (selector.isEmpty()) doc else doc.selectFirst(selector) ?: return null
        return extractValue(el, attr)
    }

    /**
     * 从 HTML 中提取一个列表，每个条目按规则提取多个字段。
     *
     * @param html 原始 HTML
     * @param listSelector 列表项的 CSS 选择器
     * @param fields 字段映射：字段名 → 表达式（相对于列表项）
     * @return 每个列表项提取的 Map<字段名, 值>
     */
    fun extractList(
        html: String,
        listSelector: String,
        fields: Map<String, String>
    ): List<Map<String, String>> {
        val doc = Jsoup.parse(html)
        val items = doc.select(listSelector)
        // An empty result means no list items matched, not that fields were empty.
        if (items.isEmpty()) return emptyList()

        // 预解析所有字段表达式（避免重复解析）
        val parsedFields = fields.mapValues { parseExpression(it.value) }

        // Every item's map holds every field key, with "" for fields that were not found.
        return items.map { item ->
            parsedFields.mapValues { (_, expr) ->
                extractFromElement(item, expr)
            }
        }
    }

    /**
     * 从单个元素中按表达式提取值。
     */
    private fun extractFromElement(parent: Element, expr: Expression): String {
        val target: Element = if (expr.selector.isEmpty()) {
            parent
        } else {
            // A missing child yields "", unlike extract, which returns null for a miss.
            parent.selectFirst(expr.selector) ?: return ""
        }
        return extractValue(target, expr.attr)
    }

    /**
     * 按提取目标类型从元素中取值。
     */
    private fun extractValue(el: Element, attr: String): String {
        // The document is parsed without a base URI, so absUrl returns "" for relative src and the
        // raw attribute is used. For lazy-loaded images, data-src or data-original fall back to
        // src when empty.
        return when (attr.lowercase()) {
            "text" -> el.text()
            "html" -> el.html()
            "ownhtml" -> el.ownText()
            "src" -> el.absUrl("src").ifEmpty { el.attr("src") }
            "href" -> el.attr("href")
            "data-src", "data-original" -> el.attr(attr).ifEmpty { el.attr("src") }
            else -> el.attr(attr)
        }
    }

    /**
     * 从 HTML 中移除指定 CSS 选择器匹配的 DOM 元素。
     *
     * @param html 原始 HTML
     * @param selectors 移除选择器列表
     * @return 清理后的 HTML
     */
    fun removeElements(html: String, selectors: List<String>): String {
        if (selectors.isEmpty()) return html
        val doc = Jsoup.parse(html)
        for (selector in selectors) {
            doc.select(selector).remove()
        }
        // Only the body's inner HTML is returned; anything in head is dropped.
        return doc.body()?.html() ?: html
    }

    /**
     * 判断 URL 是否为绝对路径，否则按 baseUrl 补全；补全失败返回 null。
     */
    fun toAbsoluteUrl(baseUrl: String, url: String?): String? {
        if (url.isNullOrBlank()) return null
        return when {
            // The prefix check is case-sensitive, so an upper-case scheme goes through URL
            // resolution instead.
            url.startsWith("http://") || url.startsWith("https://") -> url
            else -> runCatching {
                // The path is resolved relative to baseUrl, so a base ending in "/book/1/" plus
                // "2.html" gives ".../book/1/2.html". A malformed base or path gives null.
                URL(URL(baseUrl), url).toString()
            }.getOrNull()
        }
    }

    /** 将 HTML 字符串构造成 Jsoup Document（供外部缓存复用） */
    fun parse(html: String): Document = Jsoup.parse(html)
}

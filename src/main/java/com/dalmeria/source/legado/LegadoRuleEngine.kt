/*
 * Evaluates Legado-style book source rules against fetched content. parse builds a Gson tree for
 * text starting with { or [, and a Jsoup document otherwise. eval then splits && and || and sends
 * each rule to the JSON path, XPath or selector evaluator. extractList runs the list rule in node
 * mode, then each field rule in string mode on every item node. extractString and string join the
 * string results and apply the ## regex replacement. Errors inside an evaluator, including a rule
 * whose kind does not fit the parsed tree, become an empty list.
 */
package com.dalmeria.source.legado

import com.dalmeria.source.engine.HtmlSelectorEngine
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Legado 书源规则引擎。
 *
 * - 默认写法：`@` 分隔的逐级选择，每段为 class./tag./id./text. 前缀、children 或 CSS（含 .class 短式），
 *   可带索引：`.N`（负数从末尾取）、`!N`（排除）、`.a:b` / `[a:b]`（区间，含两端）、`[0,2]`；
 *   取字符串时末段为提取符：text、textNodes、ownText、html、all、href、src 或任意属性名，如 `.fix@p.0@text`。
 * - `@css:` 纯 CSS 逐级选择；`@json:` 或 `$.` / `$[` JSON 路径；`//`、`(/`、`@XPath:` 开头为 XPath（末段可为 /text()、/@属性）。
 * - `&&` 依次拼接各段结果，`||` 取首个非空；`##正则##替换` 作用于最终字符串。
 * - @js / <js> 规则、非法选择器一律降级为空，不抛异常。href/src 按 baseUrl 补全为绝对地址。
 */
object LegadoRuleEngine {

    /**
     * Splits one step into its base selector (group 1) and an index suffix. Group 2 is . or !,
     * group 3 is the number or a:b range after it, and group 4 is the bracketed list. 'tag.li.-1'
     * gives 'tag.li', '.', '-1'; 'class.title' does not match, because 'title' is not a number.
     */
    private val indexTail = Regex("""^(.+?)(?:([.!])(-?\d+(?::-?\d*)?)|\[([-\d:,\s]+)])$""")
    private val xpathTail = Regex("""^(.+)/(text\(\)|@[\w:-]+)$""")
    /**
     * Each match is one .key, ..key or [index] token. Group 1 is the dots, group 2 the key, and
     * group 3 the bracket content with optional quotes stripped.
     */
    private val jsonToken = Regex("""(\.\.?)([^.\[\]]+)|\[\s*'?([^\]']*)'?\s*]""")

    fun toAbsoluteUrl(base: String, url: String?): String? = HtmlSelectorEngine.toAbsoluteUrl(base, url)

    /** 按 listRule 取出条目，再对每个条目按 fieldRules 取字段（取不到为 ""） */
    fun extractList(
        content: String,
        listRule: String,
        fieldRules: Map<String, String>,
        baseUrl: String,
    ): List<Map<String, String>> = eval(parse(content), listRule, baseUrl, extract = false)
        .map { node -> fieldRules.mapValues { (_, rule) -> string(node, rule, baseUrl) } }

    /** 取单个字符串：多个结果以换行拼接，无结果为 null */
    fun extractString(content: String, rule: String, baseUrl: String): String? =
        string(parse(content), rule, baseUrl).ifEmpty { null }

    private fun parse(content: String): Any {
        val t = content.trimStart()
        // The return leaves parse with the JSON tree; if parsing fails, the content falls through
        // to Jsoup and is treated as HTML.
        if (t.startsWith("{") || t.startsWith("[")) runCatching { return JsonParser.parseString(t) }
        return Jsoup.parse(content)
    }

    private fun string(node: Any, rule: String, baseUrl: String): String {
        // parts[0] is the rule, parts[1] the regex and parts[2] the replacement; a missing
        // replacement deletes the matches.
        val parts = rule.split("##")
        val text = eval(node, parts[0], baseUrl, extract = true).joinToString("\n")
        if (parts.size < 2 || parts[1].isEmpty()) return text.trim()
        // An invalid regex leaves the text as it was instead of failing.
        return runCatching { text.replace(Regex(parts[1]), parts.getOrElse(2) { "" }) }.getOrDefault(text).trim()
    }

    /** extract 为 true 时返回字符串，否则返回节点（Element 或 JsonElement） */
    private fun eval(node: Any, rule: String, baseUrl: String, extract: Boolean): List<Any> {
        val r = rule.trim()
        // JavaScript rules are not run; they yield no results.
        if (r.isEmpty() || r.contains("<js>", true) || r.contains("@js:", true)) return emptyList()
        // && is split before ||, so 'a||b&&c' evaluates 'a||b' and 'c' separately and concatenates
        // the results.
        if ("&&" in r) return r.split("&&").flatMap { eval(node, it, baseUrl, extract) }
        // The sequence is lazy, so later alternatives are not evaluated once one of them gives a
        // non-empty result.
        if ("||" in r) return r.split("||").asSequence().map { eval(node, it, baseUrl, extract) }.firstOrNull { it.isNotEmpty() }.orEmpty()
        // The casts throw when a JSON rule meets an HTML tree or the other way round; runCatching
        // turns that, and any selector error, into an empty list.
        return runCatching {
            when {
                r.startsWith("@json:", true) -> json(node as JsonElement, r.substring(6), extract)
                r.startsWith("$.") || r.startsWith("$[") -> json(node as JsonElement, r, extract)
                r.startsWith("@XPath:", true) -> xpath(node as Element, r.substring(7), baseUrl, extract)
                r.startsWith("//") || r.startsWith("(/") -> xpath(node as Element, r, baseUrl, extract)
                r.startsWith("@css:", true) -> select(node as Element, r.substring(5), baseUrl, extract, css = true)
                else -> select(node as Element, r, baseUrl, extract, css = false)
            }
        }.getOrDefault(emptyList())
    }

    private fun select(root: Element, rule: String, baseUrl: String, extract: Boolean, css: Boolean): List<Any> {
        // Empty pieces from a leading or doubled @ are dropped.
        val steps = rule.split("@").map { it.trim() }.filter { it.isNotEmpty() }
        if (steps.isEmpty()) return emptyList()
        // 取字符串时末段为提取符；只有一段且形如选择器（如 class.title）时取其文本
        val lastIsExtractor = extract && (steps.size > 1 || steps[0].none { it in ".#[ >:" })
        val selectors = if (lastIsExtractor) steps.dropLast(1) else steps
        // In node mode the extractor is null, and the selected elements are returned as they are.
        val extractor = if (lastIsExtractor) steps.last() else if (extract) "text" else null
        var nodes = listOf(root)
        for (s in selectors) nodes = nodes.flatMap { step(it, s, css) }
        return if (extractor == null) nodes else nodes.map { value(it, extractor, baseUrl) }.filter { it.isNotEmpty() }
    }

    private fun step(el: Element, step: String, css: Boolean): List<Element> {
        val m = if (css) null else indexTail.matchEntire(step)
        val base = m?.groupValues?.get(1) ?: step
        val all: List<Element> = when {
            css -> el.select(base)
            base.startsWith("class.") -> el.getElementsByClass(base.substring(6))
            base.startsWith("tag.") -> el.getElementsByTag(base.substring(4))
            // getElementById can return null; listOfNotNull turns that into an empty list.
            base.startsWith("id.") -> listOfNotNull(el.getElementById(base.substring(3)))
            // Selects elements whose own text, not their descendants' text, contains the given
            // string.
            base.startsWith("text.") -> el.getElementsContainingOwnText(base.substring(5))
            base == "children" -> el.children()
            else -> el.select(base)
        }
        if (m == null) return all
        // Group 3 holds the .N and !N forms and group 4 the [..] form; only one of them is
        // non-empty.
        val picked = indexes(m.groupValues[3].ifEmpty { m.groupValues[4] }, all.size)
        // With ! the picked positions are removed and document order is kept. Otherwise elements
        // come in the order of picked, so reversed ranges return elements back to front. With 5
        // elements, '!0' keeps items 1 to 4.
        return if (m.groupValues[2] == "!") all.filterIndexed { i, _ -> i !in picked } else picked.map { all[it] }
    }

    /** "1", "-1", "1:6", "-1:0", "0,2" → 下标（区间含两端，倒序区间倒着取） */
    private fun indexes(spec: String, size: Int): List<Int> = spec.split(',').flatMap { part ->
        fun pos(s: String, default: Int) = s.trim().toIntOrNull()?.let { if (it < 0) it + size else it } ?: default
        // With size 5: '-2' gives 3, '-1:0' counts down 4,3,2,1,0, and '1:' runs to 4. Indexes
        // outside 0 until size, such as 7, are dropped by the final filter, and so is an
        // unparseable single part, which maps to -1.
        if (':' in part) {
            val (a, b) = part.split(':')
            val from = pos(a, 0)
            val to = pos(b, size - 1)
            (if (from <= to) from..to else from downTo to).toList()
        } else listOf(pos(part, -1))
    }.filter { it in 0 until size }

    /**
     * href and src are resolved against baseUrl, keeping the raw attribute when that gives null.
     * Any other unknown extractor is read as an attribute name, and an absent attribute gives an
     * empty string.
     */
    private fun value(el: Element, extractor: String, baseUrl: String): String = when (extractor) {
        "text" -> el.text()
        "textNodes" -> el.textNodes().map { it.text().trim() }.filter { it.isNotEmpty() }.joinToString("\n")
        "ownText" -> el.ownText()
        "html" -> el.html()
        "all" -> el.outerHtml()
        "href", "src" -> el.attr(extractor).let { toAbsoluteUrl(baseUrl, it) ?: it }
        else -> el.attr(extractor)
    }

    private fun xpath(root: Element, path: String, baseUrl: String, extract: Boolean): List<Any> {
        val m = xpathTail.matchEntire(path)
        // 列表条目先脱离文档，// 只在条目内查找（与整页规则同样写法）
        val ctx = if (root is Document) root else root.clone()
        // When a tail matched, only the part before it goes to selectXpath.
        val nodes = ctx.selectXpath(m?.groupValues?.get(1) ?: path)
        if (!extract) return nodes
        val tail = m?.groupValues?.get(2)
        // /text() maps to ownText (the element's own text only), /@attr to that attribute, and a
        // path without a tail to the full text.
        val extractor = if (tail == null) "text" else if (tail == "text()") "ownText" else tail.substring(1)
        return nodes.map { value(it, extractor, baseUrl) }.filter { it.isNotEmpty() }
    }

    /** 简易 JSON 路径：$.a.b、$.a[0]、$.a[-1]、$.a[*]、$['a']、$..x（递归） */
    private fun json(root: JsonElement, path: String, extract: Boolean): List<Any> {
        // Each token replaces the whole node list, so a missing key simply empties it and every
        // later token yields nothing.
        var nodes = listOf(root)
        for (t in jsonToken.findAll(path.trim().removePrefix("$"))) {
            // For a bracket token, dot and key are empty and index holds the content. For
            // '$.book[0]' the tokens are ('.', 'book', '') and then ('', '', '0').
            val (dot, key, index) = t.destructured
            // A numeric bracket indexes arrays, counting back from the end when negative; an
            // out-of-range index gives nothing, and on a non-array it gives nothing. A non-numeric
            // bracket such as ['a'] or [*] is looked up like .key.
            nodes = nodes.flatMap { n ->
                when (dot) {
                    ".." -> deep(n, key)
                    "." -> child(n, key)
                    else -> index.toIntOrNull()?.let { i ->
                        if (n.isJsonArray) listOfNotNull(n.asJsonArray.toList().getOrNull(if (i < 0) i + n.asJsonArray.size() else i))
                        else emptyList()
                    } ?: child(n, index)
                }
            }
        }
        // Arrays left at the end are flattened one level and JSON nulls dropped, so '$.list'
        // yields the list's elements rather than the array itself.
        val items = nodes.flatMap { if (it.isJsonArray) it.asJsonArray.toList() else listOf(it) }.filterNot { it.isJsonNull }
        // Primitives give their raw text, so strings come without quotes; objects and arrays give
        // their JSON text.
        return if (!extract) items else items.map { if (it.isJsonPrimitive) it.asString else it.toString() }
    }

    /**
     * * expands every value of an object or every element of an array; a named key matches only on
     * objects.
     */
    private fun child(n: JsonElement, key: String): List<JsonElement> = when {
        key == "*" && n.isJsonObject -> n.asJsonObject.entrySet().map { it.value }
        key == "*" && n.isJsonArray -> n.asJsonArray.toList()
        n.isJsonObject -> listOfNotNull(n.asJsonObject.get(key))
        else -> emptyList()
    }

    private fun deep(n: JsonElement, key: String): List<JsonElement> = when {
        // The match at this level comes before matches nested in its values. With key * every
        // descendant is collected.
        n.isJsonObject -> child(n, key) + n.asJsonObject.entrySet().flatMap { deep(it.value, key) }
        n.isJsonArray -> n.asJsonArray.flatMap { deep(it, key) }
        else -> emptyList()
    }
}

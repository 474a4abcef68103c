/*
 * Adapts a Legado book source to the SourceAdapter contract, turning its search, book-info,
 * table-of-contents and content rules into HTTP requests and parsed results. Each public call
 * fetches a page with the source's headers. It then takes a JSON route when the body starts with
 * "{" or "[" (or a rule starts with "@json:"), and otherwise hands HTML work to LegadoRuleEngine.
 * JSON rules go through renderJsonRule, which picks a dotted-path walker, a {{ }} template or a
 * Rhino-evaluated expression, then applies "##" regex replacement. Search results carry detailUrl
 * into detail and chapterList, whose chapter urls feed content. Most failures become empty lists,
 * unchanged items or empty results instead of exceptions.
 */
package com.dalmeria.source.legado

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.dalmeria.core.network.HttpClient
import com.dalmeria.domain.model.ChapterItem
import com.dalmeria.domain.model.ContentResult
import com.dalmeria.domain.model.MediaItem
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType
import java.util.Locale
import org.jsoup.Jsoup

/**
 * 将 Legado 书源适配为 SourceAdapter。
 */
class LegadoSourceAdapter(
    override val info: SourceInfo,
    private val source: LegadoBookSource,
) : SourceAdapter {

    /**
     * Parsed once at construction and reused for every request, and also attached to video
     * results.
     */
    private val headers: Map<String, String> = source.parseHeaders()
    private val baseUrl: String = source.url.trim().removeSuffix("#").trimEnd('/')

    override suspend fun search(keyword: String, page: Int): List<MediaItem> {
        // A source with no search URL cannot search, so it yields nothing rather than failing.
        if (source.searchUrl.isBlank()) return emptyList()

        // The search URL may carry a trailing JSON options object after a comma. It is split off
        // before placeholders are filled in.
        val (urlTemplate, requestConfig) = splitRequestConfig(source.searchUrl)
        var url = renderUrl(urlTemplate, keyword, page)
        // Relative templates are resolved against baseUrl. If resolution returns null, the
        // rendered string is used as is.
        if (!url.startsWith("http")) {
            url = LegadoRuleEngine.toAbsoluteUrl(baseUrl, url) ?: url
        }

        // Any exception from the request makes the whole search return an empty list.
        val content = runCatching {
            // The method defaults to GET. A blank charset is treated as absent, so it becomes
            // null.
            val method = requestConfig?.get("method")?.asString?.uppercase(Locale.ROOT) ?: "GET"
            val charset = requestConfig?.get("charset")?.asString?.takeIf { it.isNotBlank() }
            if (method == "POST") {
                val bodyTemplate = requestConfig?.get("body")?.asString ?: ""
                // A JSON body carries the keyword as it is; a form body needs it URL-encoded
                val body = renderUrl(bodyTemplate, keyword, page, encode = !bodyTemplate.trimStart().startsWith("{"))
                // The content type uses the same leading "{" test as the encoding choice above, so
                // a JSON body is never form-encoded.
                val contentType = if (bodyTemplate.trimStart().startsWith("{")) {
                    "application/json; charset=utf-8"
                } else {
                    "application/x-www-form-urlencoded"
                }
                HttpClient.post(url, body, headers, charset, contentType)
            } else {
                HttpClient.get(url, headers, charset)
            }
        }.getOrNull() ?: return emptyList()

        if (content.isBlank()) return emptyList()

        // Whether the response is JSON is judged only by its first non-blank character.
        val isJson = content.trimStart().startsWith("{") || content.trimStart().startsWith("[")
        // The list rule is looked up under "bookList" first, then "list". An empty string results
        // when neither exists.
        val listRule = source.ruleSearch["bookList"] ?: source.ruleSearch["list"] ?: ""

        // A "@json:" list rule forces JSON parsing even for a non-JSON body. In that case parsing
        // fails and extractJsonResults yields an empty list.
        val list = if (isJson || listRule.startsWith("@json:")) {
            extractJsonResults(content, source.ruleSearch)
        } else {
            LegadoRuleEngine.extractList(content, listRule, source.ruleSearch, baseUrl)
        }

        return list.map { fields ->
            val title = fields["name"] ?: fields["title"] ?: ""
            val bookUrl = fields["bookUrl"] ?: fields["url"] ?: ""
            // The id falls back to the title when no book URL was found, so results without links
            // still get a non-blank id if they have a title.
            val detailUrl = LegadoRuleEngine.toAbsoluteUrl(baseUrl, bookUrl) ?: bookUrl
            // HTML is flattened, e.g. "a<br/>b<i>c</i>" becomes "a\nbc".
            val intro = (fields["intro"] ?: fields["desc"])
                ?.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
                ?.replace(Regex("<[^>]+>"), "")
                ?.trim()
            // Only keys present in fields are copied. On the JSON route every rule key is present,
            // so extras may hold empty strings.
            val extras = buildMap {
                fields["kind"]?.let { put("kind", it) }
                fields["lastChapter"]?.let { put("lastChapter", it) }
                fields["status"]?.let { put("status", it) }
                fields["wordCount"]?.let { put("wordCount", it) }
                fields["lastUpdate"]?.let { put("lastUpdate", it) }
                fields["totalChapter"]?.let { put("totalChapter", it) }
            }
            MediaItem(
                id = detailUrl.ifBlank { title },
                title = title,
                cover = LegadoRuleEngine.toAbsoluteUrl(baseUrl, fields["coverUrl"]),
                author = fields["author"],
                desc = intro,
                type = info.type,
                detailUrl = detailUrl,
                sourceId = info.id,
                extras = extras,
            )
        }.filter { it.title.isNotBlank() }
    }

    /**
     * Produces one map per array element, with an entry for every key in rule (including the list
     * rule itself), each rendered against that element. A missing result becomes "". Non-array
     * roots and parse errors give an empty list.
     */
    private fun extractJsonResults(
        content: String,
        rule: Map<String, String>,
        contextUrl: String = baseUrl,
    ): List<Map<String, String>> {
        return runCatching {
            val root = JsonParser.parseString(content)
            // Only a top-level "data" member is unwrapped, e.g. {"data":[...]} yields the inner
            // array.
            val arr = if (root.isJsonObject && root.asJsonObject.has("data")) {
                root.asJsonObject.get("data")
            } else {
                root
            }
            val list = if (arr.isJsonArray) arr.asJsonArray.toList() else emptyList()
            list.map { node ->
                rule.mapValues { (_, r) ->
                    renderJsonRule(r, node, contextUrl) ?: ""
                }
            }
        }.getOrElse { emptyList() }
    }

    private fun renderJsonRule(rule: String, node: JsonElement, contextUrl: String = baseUrl): String? {
        if (rule.isBlank()) return null
        val parts = rule.split("##")
        val expr = parts[0].trim()
        var value: String? = when {
            // An empty expression returns the node itself, but only when it is a primitive.
            expr.isBlank() -> if (node.isJsonPrimitive) node.asString else null
            expr.startsWith("@json:") -> {
                val path = expr.substringAfter("@json:")
                extractJsonPath(node, path)
            }
            expr.contains("{{") -> renderJsonTemplate(expr, node, contextUrl)
            else -> extractJsonPath(node, expr)
        }
        // Replacement only runs on a non-null value, so a missing field stays null rather than
        // becoming "".
        if (parts.size > 1 && value != null) {
            value = applyLegadoReplace(value, parts.drop(1))
        }
        return value
    }

    /** Legado 替换写法：## regex ## rep，或 ## regex（替换为空）。 */
    private fun applyLegadoReplace(value: String, parts: List<String>): String {
        return runCatching {
            val regex = parts[0]
            val replacement = if (parts.size > 1) parts[1] else ""
            value.replace(Regex(regex), replacement)
        }.getOrElse { value }
    }

    /**
     * Each {{...}} is matched lazily, evaluated, and substituted as literal text, so repeated
     * identical placeholders are all replaced in one pass. An unresolved expression inserts "".
     * Any exception makes the whole template null.
     */
    private fun renderJsonTemplate(template: String, node: JsonElement, contextUrl: String = baseUrl): String? {
        return runCatching {
            var result = template
            val matches = Regex("\\{\\{(.+?)\\}\\}")
                .findAll(template).toList()
            for (m in matches) {
                val expr = m.groupValues[1].trim()
                val value = evalTemplateExpr(expr, node, contextUrl)
                result = result.replace(m.value, value ?: "")
            }
            result
        }.getOrNull()
    }

    /** 执行 {{ }} 内表达式：支持 $.path JSONPath 及 baseUrl、$ 对象 JS */
    private fun evalTemplateExpr(expr: String, node: JsonElement, contextUrl: String = baseUrl): String? {
        // "$.a.b" is walked directly as a path without starting JavaScript.
        if (expr.startsWith("$.")) {
            return extractJsonPath(node, expr.removePrefix("$."))
        }
        if (expr == "baseUrl") return contextUrl
        // Expressions that mention neither baseUrl nor $ are not evaluated. They yield null, which
        // becomes empty text in the template.
        if (!expr.contains("baseUrl") && !expr.contains("$")) return null

        return runCatching {
            // A Rhino Context is entered per evaluation. The try/finally pairs it with exit so the
            // thread's context is released even when evaluation throws.
            val ctx = org.mozilla.javascript.Context.enter()
            try {
                // Level -1 selects Rhino's interpreted mode, which runs scripts without generating
                // JVM classes.
                ctx.optimizationLevel = -1
                val scope = ctx.initSafeStandardObjects()
                // The node's JSON text is evaluated as a JavaScript literal. The parentheses make
                // an object literal parse as an expression rather than a block.
                val jsJsonObj = ctx.evaluateString(scope, "($node)", "<json>", 1, null)
                scope.put("\$", scope, jsJsonObj)
                scope.put("baseUrl", scope, contextUrl)
                val v = ctx.evaluateString(scope, "(${expr})", "<expr>", 1, null)
                // The result is converted with JavaScript string rules, e.g. a number 3 becomes
                // "3".
                org.mozilla.javascript.Context.toString(v)
            } finally {
                org.mozilla.javascript.Context.exit()
            }
        }.getOrNull()
    }

    /**
     * Walks a simple path, e.g. "$.list[0].name" is cleaned to "list[0].name" and split into
     * "list", "0", "", "name", with blanks skipped. A missing key, a non-numeric or out-of-range
     * index, or a primitive mid-path gives null. Objects and arrays at the end come back as JSON
     * text.
     */
    private fun extractJsonPath(node: JsonElement, path: String): String? {
        return runCatching {
            val cleaned = path.removePrefix("$").removePrefix(".").trim()
            // An empty path returns the node itself, but only when it is a primitive.
            if (cleaned.isEmpty()) return@runCatching if (node.isJsonPrimitive) node.asString else null
            var current = node
            for (seg in cleaned.split(Regex("[.\\[\\]]"))) {
                if (seg.isBlank()) continue
                current = when {
                    current.isJsonObject -> current.asJsonObject.get(seg) ?: return@runCatching null
                    current.isJsonArray -> {
                        val idx = seg.toIntOrNull() ?: return@runCatching null
                        val arr = current.asJsonArray
                        if (idx !in 0 until arr.size()) return@runCatching null
                        arr[idx]
                    }
                    else -> return@runCatching null
                }
            }
            when {
                current.isJsonPrimitive -> current.asString
                current.isJsonNull -> null
                else -> current.toString()
            }
        }.getOrNull()
    }

    /**
     * Returns the item unchanged when the source has no book-info rule, the URL cannot be
     * resolved, or the fetch fails.
     */
    override suspend fun detail(item: MediaItem): MediaItem {
        val rule = source.ruleBookInfo
        if (rule.isEmpty()) return item

        val url = if (item.detailUrl.startsWith("http")) item.detailUrl
        else LegadoRuleEngine.toAbsoluteUrl(baseUrl, item.detailUrl) ?: return item

        val content = fetch(url) ?: return item
        val isJson = content.trimStart().startsWith("{") || content.trimStart().startsWith("[")

        // Each call re-parses the page and unwraps "data" on the JSON route. A key missing from
        // the rule gives null, which keeps the value from search.
        fun field(key: String): String? {
            val r = rule[key] ?: return null
            return if (isJson) {
                runCatching {
                    val root = JsonParser.parseString(content)
                    val node = if (root.isJsonObject && root.asJsonObject.has("data")) {
                        root.asJsonObject.get("data")
                    } else {
                        root
                    }
                    renderJsonRule(r, node)
                }.getOrNull()
            } else {
                LegadoRuleEngine.extractString(content, r, baseUrl)
            }
        }

        // Any non-null result, even an empty string, replaces the value that came from search.
        val cover = field("coverUrl") ?: item.cover
        val author = field("author") ?: item.author
        var desc = field("intro") ?: item.desc
        // The intro gets the same br-to-newline and tag stripping as in search.
        desc = desc
            ?.replace(Regex("<br\\s*/?>", RegexOption.IGNORE_CASE), "\n")
            ?.replace(Regex("<[^>]+>"), "")
            ?.trim()

        // Extras from search are kept. Only non-blank values found on the detail page overwrite
        // them.
        val extras = item.extras.toMutableMap()
        field("kind")?.takeIf { it.isNotBlank() }?.let { extras["kind"] = it }
        field("wordCount")?.takeIf { it.isNotBlank() }?.let { extras["wordCount"] = it }
        field("lastUpdate")?.takeIf { it.isNotBlank() }?.let { extras["lastUpdate"] = it }
        field("lastChapter")?.takeIf { it.isNotBlank() }?.let { extras["lastChapter"] = it }

        return item.copy(cover = cover, author = author, desc = desc, extras = extras)
    }

    override suspend fun chapterList(item: MediaItem): List<ChapterItem> {
        val rule = source.ruleToc
        if (rule.isEmpty()) return emptyList()

        val detailUrl = if (item.detailUrl.startsWith("http")) item.detailUrl
        else LegadoRuleEngine.toAbsoluteUrl(baseUrl, item.detailUrl) ?: return emptyList()

        // The detail page is fetched first because the table-of-contents URL rule may need to be
        // extracted from it.
        var content = fetch(detailUrl) ?: return emptyList()

        /**
         * 目录地址：
         * - 先取 ruleToc["url"]，否则回退到 ruleBookInfo 中的目录规则。
         * - 支持模板或从详情页提取。
         */
        val tocUrl = (
            rule["url"]?.takeIf { it.isNotBlank() }
                ?: source.ruleBookInfo["tocUrl"]?.takeIf { it.isNotBlank() }
        )
            ?.let { resolveTocUrl(it, content, detailUrl) }
            ?.let { LegadoRuleEngine.toAbsoluteUrl(detailUrl, it) }

        // 若目录页与详情页不同，则再次拉取目录页 HTML 供章节解析
        if (!tocUrl.isNullOrBlank() && tocUrl != detailUrl) {
            // If the table-of-contents fetch fails, chapters are parsed from the detail page
            // instead.
            fetch(tocUrl)?.let { content = it }
        }

        // Without a chapter list rule there is nothing to extract, even after the pages were
        // fetched.
        val listRule = rule["chapterList"] ?: rule["list"] ?: return emptyList()
        val isJson = listRule.startsWith("@json:") || content.trimStart().startsWith("{") || content.trimStart().startsWith("[")
        // chapterList 里的 {{baseUrl}} 应指向目录页，而非详情页
        val jsonContextUrl = tocUrl ?: detailUrl
        // On the JSON route every ruleToc key is rendered for each chapter, including the url rule
        // used above.
        val list = if (isJson) {
            extractJsonResults(content, rule, jsonContextUrl)
        } else {
            LegadoRuleEngine.extractList(content, listRule, rule, tocUrl ?: detailUrl)
        }

        return list.mapIndexed { index, fields ->
            val name = fields["chapterName"] ?: fields["name"] ?: fields["title"] ?: "${index + 1}"
            val url = (fields["chapterUrl"] ?: fields["url"] ?: "")
                .let { u ->
                    // 章节链接应相对目录页解析，而非详情页
                    val pageBase = tocUrl ?: detailUrl
                    LegadoRuleEngine.toAbsoluteUrl(pageBase, u) ?: u
                }
            // A chapter without a URL gets its 0-based index as id, so ids differ from the
            // displayed fallback names.
            ChapterItem(id = url.ifBlank { "$index" }, title = name, url = url, index = index, sourceId = info.id)
        }
    }

    /**
     * Only these two literal placeholder forms are substituted. Any other {{...}} text stays in
     * the URL as written.
     */
    private fun renderUrlTemplate(template: String, contextUrl: String): String {
        return template
            .replace("{{baseUrl}}", contextUrl)
            .replace("{{baseUrl.replace('?paging=0','')}}", contextUrl.replace("?paging=0", ""))
    }

    /**
     * A value that neither starts with "http" nor contains "{{" is treated as an extraction rule
     * run on the detail page. Everything else is rendered as a template against detailUrl.
     */
    private fun resolveTocUrl(raw: String, detailContent: String, detailUrl: String): String? {
        val r = raw.trim()
        if (r.isBlank()) return null
        if (!r.startsWith("http") && !r.contains("{{")) {
            // 可能是规则字符串，尝试从详情页提取
            return LegadoRuleEngine.extractString(detailContent, r, detailUrl)
        }
        return renderUrlTemplate(r, detailUrl)
    }

    override suspend fun content(chapter: ChapterItem): ContentResult {
        val rule = source.ruleContent
        if (rule.isEmpty()) return ContentResult()

        val url = if (chapter.url.startsWith("http")) chapter.url
        else LegadoRuleEngine.toAbsoluteUrl(baseUrl, chapter.url) ?: return ContentResult()

        val html = fetch(url) ?: return ContentResult()

        // Any type other than COMIC or VIDEO is handled as novel text.
        return when (info.type) {
            SourceType.COMIC -> extractComicImages(html, rule)
            SourceType.VIDEO -> extractVideoUrl(html, rule)
            else -> extractNovelText(html, rule)
        }
    }

    private fun extractNovelText(content: String, rule: Map<String, String>): ContentResult {
        val contentRule = rule["content"] ?: rule["text"] ?: ""
        // With no content rule, the whole page body text is used after normalisation.
        if (contentRule.isBlank()) {
            val text = Jsoup.parse(content).body()?.wholeText().orEmpty()
            return ContentResult.novel(normalizePlainText(text))
        }

        val isJson = content.trimStart().startsWith("{") || content.trimStart().startsWith("[")
        val text = if (isJson) {
            runCatching {
                val root = JsonParser.parseString(content)
                renderJsonRule(contentRule, root)
            }.getOrNull().orEmpty()
        } else {
            LegadoRuleEngine.extractString(content, contentRule, baseUrl).orEmpty()
        }

        // The replaceRegex rule is applied only on the HTML route. An invalid pattern leaves the
        // text unchanged.
        return if (isJson) {
            // JSON 正文中的 HTML/实体统一归一化为显示文本
            ContentResult.novel(normalizePlainText(applyHtmlEntities(text)))
        } else {
            val cleaned = rule["replaceRegex"]?.let { pattern ->
                runCatching { text.replace(Regex(pattern), "") }
                    .getOrElse { text }
            } ?: text
            ContentResult.novel(htmlToPlainText(cleaned))
        }
    }

    /**
     * JSON 正文归一化：含标签时先用 Jsoup 转换为带换行的文本，再逐条替换常见 HTML 实体。
     */
    private fun applyHtmlEntities(text: String): String {
        // Entities are decoded after tag flattening. Because &amp; is decoded last, "&amp;lt;"
        // ends as "&lt;", not "<". &nbsp; is removed rather than turned into a space.
        if (text.isBlank()) return text
        var t = text
        if (t.contains('<')) {
            t = runCatching {
                val doc = Jsoup.parse(t)
                doc.outputSettings().prettyPrint(false)
                // Newlines appended after br, p and div survive wholeText, which would otherwise
                // join block text. Pretty-printing is off so Jsoup adds no formatting whitespace.
                doc.select("br").forEach { it.appendText("\n") }
                doc.select("p, div").forEach { it.appendText("\n") }
                doc.wholeText()
            }.getOrElse { t }
        }
        return t
            .replace("&nbsp;", "")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
            .replace("&quot;", "\"")
            .replace("&#39;", "'")
    }

    private fun htmlToPlainText(text: String): String {
        // Text without "<" skips Jsoup. A Jsoup failure returns the text unnormalised.
        if (!text.contains('<')) return normalizePlainText(text)
        return runCatching {
            val doc = Jsoup.parse(text)
            doc.outputSettings().prettyPrint(false)
            doc.select("br").forEach { it.appendText("\n") }
            doc.select("p, div").forEach { it.appendText("\n") }
            normalizePlainText(doc.wholeText())
        }.getOrElse { text }
    }

    /**
     * 归一化正文段落。
     * 保留每行行首缩进（空格、制表符、全角空格），其余部分按规则替换为空格并去掉行尾空白；
     * 最后统一处理段落间隔。
     */
    private fun normalizePlainText(raw: String): String {
        // Single-line text only loses trailing whitespace; internal runs are kept.
        if (!raw.contains('\n')) return raw.trimEnd()

        val normalized = raw.split("\n").joinToString("\n") { line ->
            val indent = line.takeWhile { it == ' ' || it == '\t' || it == '\u3000' }
            // Each line keeps its leading indent and collapses the rest, e.g. "  a \t b  " becomes
            // "  a b".
            val rest = line.substring(indent.length).replace(Regex("[\\s\\u00A0]+"), " ").trimEnd()
            indent + rest
        }

        // Runs of blank lines collapse to one, e.g. "a\n\n \n\nb" becomes "a\n\nb". Backtracking
        // keeps the next line's indent, and leading or trailing newlines are dropped.
        return normalized.replace(Regex("\n[\\s\u3000]*\n"), "\n\n").trim('\n')
    }

    private fun extractComicImages(content: String, rule: Map<String, String>): ContentResult {
        val contentRule = rule["content"] ?: rule["images"] ?: ""
        // With no rule the result is an empty image list, not page text.
        if (contentRule.isBlank()) return ContentResult.comic(emptyList())

        val isJson = content.trimStart().startsWith("{") || content.trimStart().startsWith("[")
        // The rendered JSON value is read as an image list by parseImageList. Any failure gives an
        // empty list.
        if (isJson) {
            return runCatching {
                val root = JsonParser.parseString(content)
                val rendered = renderJsonRule(contentRule, root)
                ContentResult.comic(parseImageList(rendered))
            }.getOrElse { ContentResult.comic(emptyList()) }
        }

        val doc = Jsoup.parse(content)
        val images = mutableListOf<String>()
        // The attribute comes from imageStyle. "FULL" tries src, then data-src, then
        // data-original. Any other name is lowercased and falls back to src.
        if (contentRule.startsWith("@css:")) {
            val selector = contentRule.substringAfter("@css:")
            val imgAttr = rule["imageStyle"] ?: "src"
            doc.select(selector).forEach { el ->
                val src = when (imgAttr.uppercase()) {
                    "FULL" -> el.attr("src").ifEmpty { el.attr("data-src").ifEmpty { el.attr("data-original") } }
                    else -> el.attr(imgAttr.lowercase()).ifEmpty { el.attr("src") }
                }
                // Sources that resolve to null are skipped.
                LegadoRuleEngine.toAbsoluteUrl(baseUrl, src)?.let(images::add)
            }
        } else {
            // Non-CSS rules must yield an HTML fragment, whose img tags are scanned with the same
            // src fallbacks.
            LegadoRuleEngine.extractString(content, contentRule, baseUrl)?.let { html ->
                Jsoup.parse(html).select("img").forEach { img ->
                    val src = img.attr("src").ifEmpty {
                        img.attr("data-src").ifEmpty { img.attr("data-original") }
                    }
                    LegadoRuleEngine.toAbsoluteUrl(baseUrl, src)?.let(images::add)
                }
            }
        }
        return ContentResult.comic(images)
    }

    private fun parseImageList(rendered: String?): List<String> {
        if (rendered.isNullOrBlank()) return emptyList()
        val trimmed = rendered.trim()
        return runCatching {
            if (trimmed.startsWith("[")) {
                JsonParser.parseString(trimmed).asJsonArray.map { it.asString }
            } else {
                // Throwing here routes non-array text into the split fallback below.
                error("not a JSON array")
            }
        }.getOrElse {
            trimmed.split("\n", ",").map { it.trim() }.filter { it.startsWith("http") }
        }.map { LegadoRuleEngine.toAbsoluteUrl(baseUrl, it) ?: it }
    }

    /**
     * With no rule, or nothing extracted, the URL stays null and the result carries an empty
     * string.
     */
    private fun extractVideoUrl(content: String, rule: Map<String, String>): ContentResult {
        val contentRule = rule["content"] ?: rule["videoUrl"] ?: ""
        val isJson = content.trimStart().startsWith("{") || content.trimStart().startsWith("[")
        val url = if (contentRule.isNotBlank()) {
            if (isJson) {
                runCatching {
                    val root = JsonParser.parseString(content)
                    renderJsonRule(contentRule, root)
                }.getOrNull()
            } else {
                LegadoRuleEngine.extractString(content, contentRule, baseUrl)
            }
        } else {
            null
        }
        val resolved = LegadoRuleEngine.toAbsoluteUrl(baseUrl, url) ?: url.orEmpty()
        return ContentResult.video(url = resolved, headers = headers)
    }

    /**
     * Runs an empty-keyword search of page 1. Only an empty result list counts as failure. A
     * source without a search URL, or an exception, reports true.
     */
    override suspend fun test(): Boolean {
        return runCatching {
            if (source.searchUrl.isNotBlank()) search("", 1).isNotEmpty() else true
        }.getOrDefault(true)
    }

    /**
     * key, keyword and searchKey all take the keyword. When encode is set, values are URL-encoded
     * as UTF-8, e.g. "a b" becomes "a+b".
     */
    private fun renderUrl(template: String, keyword: String, page: Int, encode: Boolean = true): String {
        val values = mapOf(
            "key" to keyword,
            "keyword" to keyword,
            "page" to page.toString(),
            "searchKey" to keyword,
        )
        var result = template
        values.forEach { (k, v) ->
            result = result.replace("{{$k}}", if (encode) java.net.URLEncoder.encode(v, "UTF-8") else v)
        }
        return result
    }

    private fun splitRequestConfig(raw: String): Pair<String, com.google.gson.JsonObject?> {
        var commaIndex = raw.indexOf(',')
        // 逐个逗号尝试，直到其后是合法的 JSON 请求配置
        while (commaIndex >= 0) {
            val json = raw.substring(commaIndex + 1).trim()
            if (json.startsWith("{")) {
                val config = runCatching { JsonParser.parseString(json).asJsonObject }.getOrNull()
                if (config != null) return raw.substring(0, commaIndex).trim() to config
            }
            commaIndex = raw.indexOf(',', commaIndex + 1)
        }
        return raw.trim() to null
    }

    /**
     * A plain GET with the source headers and no charset. Any exception gives null, which callers
     * treat as a missing page.
     */
    private suspend fun fetch(url: String): String? = runCatching {
        HttpClient.get(url, headers)
    }.getOrNull()
}

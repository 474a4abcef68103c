// Stand-in for the real novel / comic / video web sites that the app's sources read (they can't be
// reached here): a small working site on the JDK's com.sun.net.httpserver, on a free port of 127.0.0.1,
// serving the works of Catalogue.kt. Started by the tests (`StubSite.start()`) and by hand:
// `mvn -o -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test`, then
// `java -cp target/test-classes:target/classes:$(cat target/cp.txt) com.dalmeria.stubs.StubSite [port]`.
//
// URL layout (ids: n1, n2 = novels, n2 served as GBK; c1, c2 = comics; v1, v2 = videos; chapter N counts from 1).
// HTML links are root-relative ("/book/n1"); JSON answers carry absolute URLs.
//   GET|POST /{novel|comic|video}/search?q=KW&page=P   (POST: form body q=KW&page=P, or JSON {"q":..})
//            real substring match on title/author, blank q = all of that kind, page > 1 = no items:
//            <div class="book-list"><div class="book-item">
//              <div class="cover"><img src="/img/cover/ID.png"></div>
//              <h3 class="title"><a href="/book/ID">TITLE</a></h3>
//              <span class="author">AUTHOR</span><span class="kind">novel</span><p class="intro">INTRO</p>
//            </div>...</div>
//   GET /book/ID        detail: <div class="book-info"> .cover img, h1.title, p.author, p.intro,
//                       a.toc-link(href=/book/ID/toc) </div> + the table of contents:
//                       <ul id="chapters"><li><a href="/book/ID/N">TITLE</a></li>...</ul>
//   GET /book/ID/toc    the <ul id="chapters"> alone
//   GET /book/ID/N      <h1 class="chapter-title">TITLE</h1> then
//                       novel: <div id="content"><p>line</p>...</div>
//                       comic: <div id="images"><img class="page" src="/img/ID/N/P.png">...</div>
//                       video: <video id="player" src="/media/ID/N.mp4"></video><a class="play" href="/media/ID/N.mp4">
//                       and <a class="prev" href=..> / <a class="next" href=..> where they exist
//   GET|POST /api/search?q=KW&type=novel&page=P  {"code":0,"data":{"list":[{"id","name","author","cover","intro","kind","url"}]}}
//            (type optional = all kinds; url = BASE/api/book/ID)
//   GET /api/book/ID    {"code":0,"data":{"id","name","author","cover","intro","kind","tocUrl","chapters":[{"title","url"}]}}
//   GET /api/book/ID/toc {"code":0,"data":[{"title","url"}]}        (url = BASE/api/book/ID/N)
//   GET /api/book/ID/N  {"code":0,"data":{"title","content":"line\nline","images":[url..],"video":url}}
//   GET /img/ANY.png    solid-colour PNG (colour from the path);  GET /media/ID/N.mp4  small video/mp4 bytes
//   GET /sources/FILE   stubs/sources/FILE with {{BASE}} filled in (Legado lists, the .txt URL file...)
//   GET /error          500;   GET /slow?ms=N  answers "ok" after N ms;   anything else 404
// Query values are read as UTF-8, or as GBK when they are not valid UTF-8.
package com.dalmeria.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.util.TreeMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StubSite private constructor(private val server: HttpServer, private val pool: ExecutorService) {

    /** One request as the site saw it: raw path + query, headers (case-insensitive keys), body text. */
    data class Hit(val method: String, val path: String, val headers: Map<String, String>, val body: String)

    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val requests: MutableList<Hit> = CopyOnWriteArrayList()
    private val gson = GsonBuilder().disableHtmlEscaping().create()

    /** Text of stubs/sources/[fileName] with {{BASE}} replaced by [baseUrl]. */
    fun sample(fileName: String): String = File("stubs/sources/$fileName").readText().replace("{{BASE}}", baseUrl)

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            ex.requestHeaders.forEach { (k, v) -> headers[k] = v.joinToString(",") }
            requests += Hit(ex.requestMethod, ex.requestURI.rawPath + (ex.requestURI.rawQuery?.let { "?$it" } ?: ""), headers, body)
            val params = params(ex.requestURI.rawQuery) + (if (body.trimStart().startsWith("{")) {
                JsonParser.parseString(body).asJsonObject.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to it.value.asString }
            } else params(body))
            route(ex, ex.requestURI.path.split('/').filter { it.isNotEmpty() }, params)
        } catch (e: Exception) {
            runCatching { send(ex, 500, "stub error: $e") }
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange, seg: List<String>, p: Map<String, String>) {
        val keyword = p["q"] ?: p["keyword"] ?: p["key"] ?: ""
        val firstPage = (p["page"]?.toIntOrNull() ?: 1) <= 1
        val work = seg.getOrNull(if (seg.firstOrNull() == "api") 2 else 1)?.let { Catalogue.find(it) }
        val n = seg.getOrNull(if (seg.firstOrNull() == "api") 3 else 2)?.toIntOrNull()
        val part = n?.let { work?.chapters?.getOrNull(it - 1) }
        when {
            seg.size == 2 && seg[1] == "search" && seg[0] in setOf("novel", "comic", "video") -> {
                val found = if (firstPage) Catalogue.search(keyword, seg[0]) else emptyList()
                html(ex, "搜索：" + keyword.replace("&", "&amp;").replace("<", "&lt;"), found.joinToString("\n", "<div class=\"book-list\">\n", "\n</div>") { item(it) })
            }
            seg == listOf("api", "search") -> {
                val found = if (firstPage) Catalogue.search(keyword, p["type"]) else emptyList()
                json(ex, mapOf("list" to found.map { info(it) }))
            }
            seg.size == 2 && seg[0] == "book" && work != null ->
                html(ex, work.title, detail(work) + toc(work), work.charset)
            seg.size == 3 && seg[0] == "book" && seg[2] == "toc" && work != null ->
                html(ex, work.title, toc(work), work.charset)
            seg.size == 3 && seg[0] == "book" && work != null && part != null ->
                html(ex, part.title, chapter(work, n, part), work.charset)
            seg.size == 3 && seg[1] == "book" && work != null ->
                json(ex, info(work) + mapOf("tocUrl" to "$baseUrl/api/book/${work.id}/toc", "chapters" to tocJson(work)))
            seg.size == 4 && seg[1] == "book" && seg[3] == "toc" && work != null -> json(ex, tocJson(work))
            seg.size == 4 && seg[1] == "book" && work != null && part != null -> json(ex, mapOf(
                "title" to part.title,
                "content" to part.lines.joinToString("\n"),
                "images" to (1..part.pages).map { "$baseUrl/img/${work.id}/$n/$it.png" },
                "video" to (if (work.kind == "video") "$baseUrl/media/${work.id}/$n.mp4" else null),
            ))
            seg.firstOrNull() == "img" && ex.requestURI.path.endsWith(".png") ->
                send(ex, 200, png(ex.requestURI.path), "image/png")
            seg.size == 3 && seg[0] == "media" && seg[2].endsWith(".mp4") -> send(ex, 200, media(ex.requestURI.path), "video/mp4")
            seg.size == 2 && seg[0] == "sources" && File("stubs/sources/${seg[1]}").isFile -> {
                val type = when (seg[1].substringAfterLast('.')) { "json" -> "application/json"; "js" -> "application/javascript"; else -> "text/plain" }
                send(ex, 200, sample(seg[1]), "$type; charset=utf-8")
            }
            seg == listOf("error") -> send(ex, 500, "Internal Server Error")
            seg == listOf("slow") -> { Thread.sleep(p["ms"]?.toLongOrNull() ?: 3000); send(ex, 200, "ok") }
            else -> send(ex, 404, "Not Found")
        }
    }

    private fun item(w: Work) = """<div class="book-item">
  <div class="cover"><img src="/img/cover/${w.id}.png" alt="${w.title}"></div>
  <h3 class="title"><a href="/book/${w.id}">${w.title}</a></h3>
  <span class="author">${w.author}</span><span class="kind">${w.kind}</span>
  <p class="intro">${w.intro}</p>
</div>"""

    private fun detail(w: Work) = """<div class="book-info">
  <div class="cover"><img src="/img/cover/${w.id}.png" alt="${w.title}"></div>
  <h1 class="title">${w.title}</h1>
  <p class="author">${w.author}</p>
  <p class="intro">${w.intro}</p>
  <a class="toc-link" href="/book/${w.id}/toc">目录</a>
</div>
"""

    private fun toc(w: Work) = w.chapters.withIndex()
        .joinToString("\n", "<ul id=\"chapters\">\n", "\n</ul>") { (i, c) -> "  <li><a href=\"/book/${w.id}/${i + 1}\">${c.title}</a></li>" }

    private fun chapter(w: Work, n: Int, c: Part): String {
        val media = "/media/${w.id}/$n.mp4"
        val main = when (w.kind) {
            "novel" -> c.lines.joinToString("\n", "<div id=\"content\">\n", "\n</div>") { "  <p>$it</p>" }
            "comic" -> (1..c.pages).joinToString("\n", "<div id=\"images\">\n", "\n</div>") { "  <img class=\"page\" src=\"/img/${w.id}/$n/$it.png\">" }
            else -> "<video id=\"player\" src=\"$media\" controls></video>\n<a class=\"play\" href=\"$media\">播放</a>"
        }
        val prev = if (n > 1) "<a class=\"prev\" href=\"/book/${w.id}/${n - 1}\">上一章</a>" else ""
        val next = if (n < w.chapters.size) "<a class=\"next\" href=\"/book/${w.id}/${n + 1}\">下一章</a>" else ""
        return "<h1 class=\"chapter-title\">${c.title}</h1>\n$main\n<div class=\"nav\">$prev$next</div>"
    }

    private fun info(w: Work) = mapOf(
        "id" to w.id, "name" to w.title, "author" to w.author, "cover" to "$baseUrl/img/cover/${w.id}.png",
        "intro" to w.intro, "kind" to w.kind, "url" to "$baseUrl/api/book/${w.id}",
    )

    private fun tocJson(w: Work) = w.chapters.mapIndexed { i, c -> mapOf("title" to c.title, "url" to "$baseUrl/api/book/${w.id}/${i + 1}") }

    private fun html(ex: HttpExchange, title: String, body: String, charset: String = "UTF-8") {
        val cs = charset.lowercase()
        val page = "<!DOCTYPE html>\n<html><head><meta charset=\"$cs\"><title>$title</title></head>\n<body>\n$body\n</body></html>\n"
        send(ex, 200, page.toByteArray(Charset.forName(charset)), "text/html; charset=$cs")
    }

    private fun json(ex: HttpExchange, data: Any) =
        send(ex, 200, gson.toJson(mapOf("code" to 0, "data" to data)), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, status: Int, text: String, type: String = "text/plain; charset=utf-8") =
        send(ex, status, text.toByteArray(), type)

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** A 60x80 PNG of one colour picked from [key]. */
    private fun png(key: String): ByteArray {
        val img = BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color(key.hashCode() and 0xFFFFFF); fillRect(0, 0, 60, 80); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** 64 KiB of an MP4 file's shape: an ftyp box, then a free box of bytes drawn from [key]. */
    private fun media(key: String): ByteArray {
        val bytes = ByteArray(64 * 1024) { (it * 31 + key.hashCode()).toByte() }
        val head = ByteBuffer.wrap(bytes)
        head.putInt(24).put("ftypisom".toByteArray()).putInt(512).put("isommp41".toByteArray())
        head.putInt(bytes.size - 24).put("free".toByteArray())
        return bytes
    }

    private fun params(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to decode(it.substringAfter('=')) }

    private fun decode(raw: String): String {
        if (raw.any { it.code > 0x7F }) return URLDecoder.decode(raw, "UTF-8")
        val bytes = URLDecoder.decode(raw, "ISO-8859-1").toByteArray(Charsets.ISO_8859_1)
        return try {
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            String(bytes, Charset.forName("GBK"))
        }
    }

    companion object {
        fun start(port: Int = 0): StubSite {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-site").apply { isDaemon = true } }
            server.executor = pool
            return StubSite(server, pool).also { site -> server.createContext("/") { site.handle(it) }; server.start() }
        }

        /** Runs the site until the process is stopped; args[0] = port (default: a free one). */
        @JvmStatic
        fun main(args: Array<String>) {
            val site = start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("StubSite running at ${site.baseUrl}  (samples: ${site.baseUrl}/sources/novel.json)")
            Thread.currentThread().join()
        }
    }
}

/*
 * Blocking HTTP helpers built on one shared OkHttpClient. get, post and downloadFile each build a
 * request through request, which cleans the URL and sets the User-Agent before the caller's
 * headers. Each then runs it through execute, which turns non-2xx statuses and timeouts into
 * NetworkException and closes the response once the reader lambda returns. text decodes the whole
 * body to a String. It tries the caller's charset, then the Content-Type charset, then a meta
 * charset found in the first 2048 bytes, then UTF-8.
 */
package com.dalmeria.core.network

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

/**
 * 阻塞式 HTTP 客户端（调用方已在 Dispatchers.IO 中）。
 * 统一 User-Agent；URL 自动清洗；正文按 指定编码 → 响应头 charset → 页面 <meta charset> → UTF-8 解码（兼容 GBK 站点）。
 */
object HttpClient {

    private const val USER_AGENT =
        "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36"

    /**
     * One client serves every call, so OkHttp can reuse connections; connect waits up to 15 s and
     * each read up to 30 s.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    // 空格、中文等非 ASCII 字符及 URL 不允许的符号；已编码的 %XX 保留，落单的 % 编码为 %25
    private val unsafeChars = Regex("""%(?![0-9A-Fa-f]{2})|[^\x21-\x7E]|["<>\\^`{|}]""")
    /**
     * Captures the charset name in both <meta charset=gbk> and the http-equiv form
     * content="text/html; charset=gbk".
     */
    private val metaCharset = Regex("""<meta[^>]+charset\s*=\s*["']?([\w-]+)""", RegexOption.IGNORE_CASE)

    @Throws(NetworkException::class, IOException::class)
    fun get(url: String, headers: Map<String, String> = emptyMap(), charset: String? = null): String =
        text(request(url, headers).build(), charset)

    @Throws(NetworkException::class, IOException::class)
    fun post(url: String, body: String, headers: Map<String, String>, charset: String?, contentType: String): String {
        // The request body is encoded with the same charset later used to decode the reply; a null
        // or unknown name falls back to UTF-8.
        val bytes = body.toByteArray(charsetOf(charset) ?: Charsets.UTF_8)
        return text(request(url, headers).post(bytes.toRequestBody(contentType.toMediaTypeOrNull())).build(), charset)
    }

    /** 下载到文件；onProgress(已下载, 总长度)，总长度未知时 total <= 0 */
    @Throws(NetworkException::class, IOException::class)
    fun downloadFile(
        url: String,
        file: File,
        headers: Map<String, String> = emptyMap(),
        onProgress: ((downloaded: Long, total: Long) -> Unit)? = null
    ) = execute(request(url, headers).build()) { response ->
        val body = response.body!!
        // OkHttp returns -1 when the length is unknown, and onProgress receives it unchanged.
        val total = body.contentLength()
        file.parentFile?.mkdirs()
        body.byteStream().use { input ->
            file.outputStream().use { out ->
                val buf = ByteArray(8192)
                var done = 0L
                while (true) {
                    // onProgress fires once per chunk of up to 8192 bytes, with the running total.
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    onProgress?.invoke(done, total)
                }
            }
        }
    }

    /** URL 自动清洗：空格/中文等非法字符按 UTF-8 百分号编码 */
    private fun cleanUrl(url: String): String = unsafeChars.replace(url.trim()) { m ->
        m.value.toByteArray().joinToString("") { "%%%02X".format(it.toInt() and 0xFF) }
    }

    private fun request(url: String, headers: Map<String, String>): Request.Builder {
        // cleanUrl runs first, so spaces and Chinese text become %XX. Anything OkHttp still cannot
        // parse raises IllegalArgumentException, which is rethrown as NetworkException quoting the
        // raw input.
        val builder = try {
            Request.Builder().url(cleanUrl(url))
        } catch (e: IllegalArgumentException) {
            throw NetworkException("无效的网址：$url", e)
        }
        // header() replaces any earlier value, so a User-Agent in the caller's headers overrides
        // the default.
        builder.header("User-Agent", USER_AGENT)
        headers.forEach { (k, v) -> builder.header(k, v) }
        return builder
    }

    /**
     * use closes the response even when read throws. Only InterruptedIOException, such as a
     * timeout, is rewrapped; other IOExceptions, including the NetworkException below, pass
     * through.
     */
    private fun <T> execute(request: Request, read: (Response) -> T): T = try {
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw NetworkException("HTTP ${response.code} ${response.message}：${request.url}")
            }
            read(response)
        }
    } catch (e: InterruptedIOException) {
        throw NetworkException("网络请求超时（timeout）：${request.url}", e)
    }

    private fun text(request: Request, charset: String?): String = execute(request) { response ->
        val body = response.body!!
        // The whole body is read into memory, because the meta lookup needs the raw bytes before
        // decoding.
        val bytes = body.bytes()
        // ISO-8859-1 maps each byte to one char, so the ASCII meta tag is readable whatever the
        // real encoding. A GBK page without a header charset but with <meta charset=gbk> therefore
        // decodes as GBK.
        val cs = charsetOf(charset)
            ?: body.contentType()?.charset()
            ?: metaCharset.find(String(bytes, 0, minOf(bytes.size, 2048), Charsets.ISO_8859_1))
                ?.let { charsetOf(it.groupValues[1]) }
            ?: Charsets.UTF_8
        String(bytes, cs)
    }

    /**
     * Unknown or malformed names give null instead of throwing, so the next fallback is tried.
     */
    private fun charsetOf(name: String?): Charset? =
        name?.let { runCatching { Charset.forName(it.trim()) }.getOrNull() }
}

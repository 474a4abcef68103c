/*
 * Runs HttpClient against a StubSite started for each test instance. The tests cover charset
 * decoding, percent-encoding of spaces and Chinese in query strings, default and extra headers,
 * form POST, error statuses and download progress. site.requests records what the server received,
 * so the assertions read its last entry right after each call.
 */
package com.dalmeria.core.network

import com.dalmeria.stubs.StubSite
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.io.File

class HttpClientTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own freshly started site,
     * which tearDown stops.
     */
    private val site = StubSite.start()

    @After
    fun tearDown() = site.stop()

    @Test
    fun decodesGbkAndUtf8PagesAndCleansChineseUrls() {
        // n2 is served as GBK (charset=gbk in Content-Type), n1 as UTF-8
        assertTrue(HttpClient.get("${site.baseUrl}/book/n2/1").contains("雨下了三天，河面上浮着一层灰白的水汽。"))
        assertTrue(HttpClient.get("${site.baseUrl}/book/n1/1").contains("清晨的雾气还没有散开"))
        // A given charset wins over the response's
        assertFalse(HttpClient.get("${site.baseUrl}/book/n2/1", emptyMap(), "UTF-8").contains("雨下了三天"))

        val page = HttpClient.get("${site.baseUrl}/novel/search?q= 江南&page=1", mapOf("X-Test" to "1"))
        // The space becomes %20 and 江南 becomes its UTF-8 percent-encoding, while = and & stay as
        // they are.
        assertEquals("/novel/search?q=%20%E6%B1%9F%E5%8D%97&page=1", site.requests.last().path)
        assertTrue(page.contains("江南雨夜") && !page.contains("青山行记"))
        assertTrue(site.requests.last().headers["User-Agent"]!!.startsWith("Mozilla/"))
        assertEquals("1", site.requests.last().headers["X-Test"])

        val posted = HttpClient.post("${site.baseUrl}/api/search", "q=厨房&type=video", emptyMap(), null, "application/x-www-form-urlencoded")
        assertTrue(posted.contains("厨房小记") && !posted.contains("山河纪录"))
    }

    @Test
    fun errorStatusThrowsNetworkExceptionNamingIt() {
        // Each status must raise a NetworkException whose message contains the code; a normal
        // return reaches fail, whose AssertionError is not caught by this catch block.
        for ((path, code) in listOf("/error" to "500", "/nothing-here" to "404")) {
            try {
                HttpClient.get(site.baseUrl + path)
                fail("no exception for $path")
            } catch (e: NetworkException) {
                assertTrue(e.message, e.message!!.contains(code))
            }
        }
    }

    @Test
    fun downloadReportsProgressUpToTheTotal() {
        val file = File.createTempFile("media", ".mp4").apply { deleteOnExit() }
        val progress = mutableListOf<Pair<Long, Long>>()
        HttpClient.downloadFile("${site.baseUrl}/media/v1/1.mp4", file, mapOf("Referer" to site.baseUrl)) { d, t -> progress += d to t }
        assertEquals(65536L, file.length())
        // Progress must be reported more than once, with strictly rising downloaded counts, and
        // must end at 65536 of 65536.
        assertTrue(progress.size > 1 && progress.zipWithNext().all { (a, b) -> b.first > a.first })
        assertEquals(65536L to 65536L, progress.last())
        assertEquals(site.baseUrl, site.requests.last().headers["Referer"])
    }
}

/*
 * Turns the free-form string extras of a MediaItem into short Chinese display texts, returning
 * null when a value is missing, blank or unrecognised. summaryLine gathers the status, word count,
 * latest chapter and update-time pieces and joins the non-null ones with " · ". updateTimeText
 * tries parseTimestamp first and formats a success through relativeTime.
 */
package com.dalmeria.ui.components

import com.dalmeria.domain.model.MediaItem
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 将 MediaItem 的 extras 字段规范化为 UI 文案。
 */
object BookMeta {

    /**
     * Example: status "完结" and wordCount "25000" with no other extras give "已完结 · 2.5万字".
     */
    fun summaryLine(item: MediaItem, showLastChapter: Boolean = true, showUpdateTime: Boolean = true): String {
        return buildList {
            statusText(item)?.let { add(it) }
            wordCountText(item)?.let { add(it) }
            if (showLastChapter) {
                lastChapter(item)?.let { add("最新章节：$it") }
            }
            if (showUpdateTime) {
                updateTimeText(item)?.let { add(it) }
            }
        }.joinToString(" · ")
    }

    fun statusText(item: MediaItem): String? {
        // kind is read only when the status key is absent, so a blank status still yields null.
        return normalizeStatus(
            item.extras["status"]
                ?: item.extras["kind"]
        )
    }

    fun normalizeStatus(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isEmpty()) return null
        // Completion keywords are tested first, so text holding both 完结 and 连载 becomes 已完结; "1"
        // and "0" must match exactly.
        return when {
            s.lowercase().let {
                it.contains("完结") || it.contains("complete") || it == "1"
            } -> "已完结"
            s.lowercase().let {
                it.contains("连载") || it.contains("serial") || it.contains("ongoing") || it == "0"
            } -> "连载中"
            else -> null
        }
    }

    fun lastChapter(item: MediaItem): String? {
        return item.extras["lastChapter"]?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun chapterCountText(item: MediaItem): String? {
        val raw = item.extras["totalChapter"]?.trim() ?: return null
        if (raw.isEmpty()) return null
        // Every digit is kept, so "第12章" gives "共 12 章".
        val digits = raw.filter { it.isDigit() }
        return if (digits.isEmpty()) null else "共 $digits 章"
    }

    fun wordCountText(item: MediaItem): String? {
        val raw = item.extras["wordCount"]?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Text that already carries a unit is shown verbatim.
        if (raw.any { it == '万' || it == '字' || it == 'k' || it == 'K' }) {
            return raw
        }
        // Other characters are stripped before parsing; 9999 gives "9999字", and a value with two
        // dots fails to parse and yields null.
        val num = raw.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: return null
        return when {
            num >= 10_000 -> String.format(Locale.CHINA, "%.1f万字", num / 10_000)
            num > 0 -> "${num.toLong()}字"
            else -> null
        }
    }

    fun updateTimeText(item: MediaItem): String? {
        val raw = item.extras["lastUpdate"]?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val ts = parseTimestamp(raw)
        // Unparsable text is shown as its first 24 characters.
        return if (ts != null) relativeTime(ts) else raw.take(24)
    }

    fun parseTimestamp(raw: String): Long? {
        if (raw.all { it.isDigit() }) {
            // Digit strings too large for Long give null.
            val n = raw.toLongOrNull() ?: return null
            // 13 位及以上视为毫秒，否则按秒处理
            return if (raw.length >= 13) n else n * 1000
        }
        val patterns = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
            "yyyy/MM/dd HH:mm:ss",
            "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd",
            "MM-dd HH:mm",
            "MM-dd"
        )
        // Patterns run longest first because parse ignores trailing text, so a shorter pattern
        // would drop the time; the first success wins.
        for (p in patterns) {
            // A ParseException is swallowed and the next pattern is tried; because runCatching is
            // inline, the returns inside exit parseTimestamp directly.
            runCatching {
                val parsed = SimpleDateFormat(p, Locale.CHINA).apply { isLenient = true }.parse(raw)
                    ?: return@runCatching
                if (p.startsWith("MM")) {
                    // 无年份的格式补上当前年份
                    val cal = Calendar.getInstance().apply {
                        time = parsed
                        set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR))
                    }
                    return cal.timeInMillis
                }
                return parsed.time
            }
        }
        return null
    }

    fun relativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp
        // Future timestamps also read as 刚刚.
        if (diff < 0) return "刚刚"
        val minutes = diff / 60_000
        val hours = diff / 3_600_000
        val days = diff / 86_400_000
        // Example: a 30-hour gap gives hours 30 and days 1, so "昨天"; 3 days gives "3天前"; 14 days
        // or more shows the absolute date.
        return when {
            minutes < 1 -> "刚刚"
            minutes < 60 -> "${minutes}分钟前"
            hours < 24 -> "${hours}小时前"
            days == 1L -> "昨天"
            days < 14 -> "${days}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(timestamp))
        }
    }

    fun recentTime(timestamp: Long): String = relativeTime(timestamp)
}

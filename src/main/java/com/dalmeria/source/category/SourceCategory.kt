/*
 * Assigns each source a category label by scoring keyword hits in its name, author, description
 * and base URL. If no keyword hits, it falls back to a label derived from the source type, and
 * then to the general label. classify does the scoring; groupByCategory runs it once per source,
 * and allCategories lists the labels for filters. The keyword table is read-only and nothing else
 * is stored, so calls need no particular order.
 */
package com.dalmeria.source.category

import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.domain.model.SourceType

/**
 * 书源自动分类 — 根据书源名称、作者、描述、地址等信息，智能归类到分类标签。
 *
 * 分类方式：
 * 1. 根据书源名称、作者、描述、URL 中的关键词匹配预定义分类
 * 2. 未命中时根据 SourceType 兜底
 * 3. 仍无结果归入综合
 *
 * 支持的分类标签：
 * - 综合、玄幻、都市、历史、科幻、悬疑、武侠、游戏、二次元、影视、有声
 */
object SourceCategory {

    /** 通用分类名 */
    const val CATEGORY_GENERAL = "综合"

    /** 预定义关键词 → 分类映射，命中关键词即归入对应分类 */
    private val CATEGORY_KEYWORDS = listOf(
        "玄幻" to listOf("玄幻", "奇幻", "异界", "斗气", "魔法", "修真", "修仙", "仙侠", "玄幻小说"),
        "都市" to listOf("都市", "言情", "现言", "青春", "校园", "婚恋", "总裁", "都市小说"),
        "历史" to listOf("历史", "军事", "古代", "穿越", "宫斗", "历史小说"),
        "科幻" to listOf("科幻", "末世", "星际", "未来", "机甲", "科幻小说"),
        "悬疑" to listOf("悬疑", "灵异", "惊悚", "推理", "侦探", "恐怖", "罪案"),
        "武侠" to listOf("武侠", "江湖", "功夫", "武动"),
        "游戏" to listOf("游戏", "电竞", "竞技", "网游", "王者", "英雄联盟", "LOL"),
        "二次元" to listOf("二次元", "轻小说", "动漫", "动画", "漫画", "番剧", "ACGN", "同人"),
        "影视" to listOf("影视", "电影", "电视剧", "综艺", "视频", "影视源"),
        "有声" to listOf("有声", "听书", "音频", "广播剧")
    )

    /**
     * 根据书源信息自动分类。
     *
     * @param info 书源信息
     * @return 分类名称字符串
     */
    fun classify(info: SourceInfo): String {
        // 1) SourceType 对应的兜底分类（小说类无兜底）
        val typeCategory = when (info.type) {
            // A when used as an expression must cover every SourceType, so any new type needs its
            // own branch here.
            SourceType.COMIC -> "二次元"
            SourceType.VIDEO -> "影视"
            SourceType.NOVEL -> null
        }

        // 2) 根据名称/作者/描述/URL 关键词匹配
        val searchText = listOf(
            info.name,
            info.author,
            info.desc,
            info.baseUrl
        ).filter { it.isNotBlank() }.joinToString(" ").lowercase()

        // bestCategory starts null and bestScore starts at 0, so a category must score at least 1
        // to be chosen.
        var bestCategory: String? = null
        var bestScore = 0

        for ((category, keywords) in CATEGORY_KEYWORDS) {
            var score = 0
            for (kw in keywords) {
                // Both sides are lowercased, so ASCII keywords like "LOL" also match "lol" in a
                // URL.
                if (searchText.contains(kw.lowercase())) {
                    // For example, "修仙都市" scores 2 for 玄幻 (修仙) and 2 for 都市 (都市).
                    score += kw.length  // 关键词越长，权重越高
                }
            }
            // The strict comparison keeps the earlier category on a tie, so the "修仙都市" example
            // stays 玄幻.
            if (score > bestScore) {
                bestScore = score
                bestCategory = category
            }
        }

        // 优先级：关键词命中 > SourceType 兜底 > 综合
        return when {
            // Any keyword hit overrides the type, so a COMIC source whose text contains "悬疑"
            // becomes 悬疑, not 二次元.
            bestCategory != null && bestScore > 0 -> bestCategory
            typeCategory != null -> typeCategory
            else -> CATEGORY_GENERAL
        }
    }

    /**
     * 获取所有预定义分类标签列表（用于 UI 展示筛选选项）。
     */
    fun allCategories(): List<String> {
        // The labels keep table order, and the general label comes last because it is not in the
        // keyword table.
        return CATEGORY_KEYWORDS.map { it.first } + CATEGORY_GENERAL
    }

    /**
     * 根据书源列表自动分类，返回分类→书源列表的映射。
     */
    fun groupByCategory(sources: List<SourceInfo>): Map<String, List<SourceInfo>> {
        // Each source is classified independently, categories with no sources are absent, and an
        // empty list gives an empty map.
        return sources.groupBy { classify(it) }
    }
}

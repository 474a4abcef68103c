package com.dalmeria.source.engine

/**
 * 占位符引擎：对 "{{xxx}}" 形式的占位符进行值替换。
 * 例如 PlaceholderEngine.render("https://ex/{{page}}/", mapOf("page" to "1")) 返回 "https://ex/1/"。
 */
object PlaceholderEngine {
    /**
     * Placeholders without a matching key stay literal, and later keys also rewrite {{key}} text
     * inside values already inserted.
     */
    fun render(template: String, values: Map<String, String>): String {
        var result = template
        for ((key, value) in values) {
            result = result.replace("{{$key}}", value)
        }
        return result
    }
}

/*
 * Builds adapters for the JSON format: JsonRuleParser turns the raw source text into a rule set,
 * which the adapter then pairs with the source info.
 */
package com.dalmeria.source.parser

import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo
import com.dalmeria.source.engine.JsonRuleParser

class JsonSourceParser : SourceParser {
    override val format = SourceFormat.JSON
    override fun createAdapter(info: SourceInfo, rawContent: String): SourceAdapter {
        val ruleSet = JsonRuleParser.parse(rawContent)
        return JsonSourceAdapter(info, ruleSet)
    }
}

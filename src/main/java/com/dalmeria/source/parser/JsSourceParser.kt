/*
 * Builds a JS source adapter from a fresh scope. The bridge API is injected before the source code
 * is evaluated, so the script's top-level code can use it. Each call creates a separate scope.
 */
package com.dalmeria.source.parser

import com.dalmeria.core.js.SourceJsBridge
import com.dalmeria.core.js.SourceJsEngine
import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo

/**
 * JS 书源解析器。
 * 创建 Rhino Scope → 注入桥接 API → 执行书源代码 → 返回 SourceAdapter。
 */
class JsSourceParser : SourceParser {

    override val format: SourceFormat = SourceFormat.JS

    override fun createAdapter(info: SourceInfo, rawContent: String): SourceAdapter {
        val scope = SourceJsEngine.createScope()
        SourceJsBridge.inject(scope)
        SourceJsEngine.evaluate(scope, rawContent)
        return JsSourceAdapter(info, scope)
    }
}

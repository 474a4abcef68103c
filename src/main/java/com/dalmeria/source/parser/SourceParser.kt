/*
 * Contract for factories that turn a source's raw text into an adapter, each tagged with the
 * format it handles.
 */
package com.dalmeria.source.parser

import com.dalmeria.domain.model.SourceAdapter
import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo

/**
 * 源解析器工厂接口
 * 根据 SourceFormat 创建对应的 SourceAdapter
 */
interface SourceParser {
    fun createAdapter(info: SourceInfo, rawContent: String): SourceAdapter
    val format: SourceFormat
}

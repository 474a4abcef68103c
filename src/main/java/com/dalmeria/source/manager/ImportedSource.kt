package com.dalmeria.source.manager

import com.dalmeria.domain.model.SourceInfo

/** 导入的源及其原始内容。 */
data class ImportedSource(
    val info: SourceInfo,
    val rawContent: String
)

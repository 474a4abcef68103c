package com.dalmeria.source.loader

import com.dalmeria.domain.model.SourceFormat
import com.dalmeria.domain.model.SourceInfo

/**
 * 书源加载器接口。
 *
 * 定义了从不同格式源码加载书源的统一规范。
 * 不同格式的书源实现各自的加载逻辑。
 *
 * 功能说明：
 * - format：指示此加载器支持的源格式
 * - load()：将源码字符串解析为 SourceInfo 元数据
 */
interface SourceLoader {

    /** 支持的源码格式 */
    val format: SourceFormat

    /**
     * 从源码字符串加载书源，返回解析后的 SourceInfo。
     *
     * @param rawContent 书源源码字符串
     * @param fileName   原始文件名（可选，用于提取 ID）
     * @return 解析得到的 SourceInfo 元数据
     * @throws IllegalArgumentException 当源码格式无效或缺少必要字段时
     */
    fun load(rawContent: String, fileName: String? = null): SourceInfo
}

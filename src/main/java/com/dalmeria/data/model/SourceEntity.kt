package com.dalmeria.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 源实体
 */
@Entity(tableName = "sources")
data class SourceEntity(
    @PrimaryKey val id: String,

    val name: String,           // 名称
    val type: String,           // 类型
    val version: String,        // 版本号
    val author: String,         // 作者
    val desc: String,           // 描述
    val baseUrl: String,        // 主域名
    val format: String,         // 来源格式
    val rawContent: String,     // 原始内容
    @ColumnInfo(name = "isEnabled") val enabled: Boolean = true, // 用户启用开关
    val createdAt: Long = System.currentTimeMillis(), // 创建时间
    val category: String = "", // 内容类别
)

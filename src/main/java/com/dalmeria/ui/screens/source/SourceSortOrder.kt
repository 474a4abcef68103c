/*
 * Sort orders that can be chosen, each with its display label.
 */
package com.dalmeria.ui.screens.source

enum class SourceSortOrder(val label: String) {
    DEFAULT("默认"),
    NAME("名称"),
    TYPE("类型"),
    CATEGORY("分类"),
    ENABLED("启用状态")
}
